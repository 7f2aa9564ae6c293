/*
 * Wraps one Parse user record and gives the app a view of it: plain getters read fields off the
 * wrapped ParseUser with empty, false, zero or -1 fallbacks, and setters write fields and save
 * them in the background. The async methods run Parse queries, saves, fetches and deletes, then
 * report back through callbacks tagged with a MediaOperation value and this user's objectId.
 * Results are cached on the instance in lists for photos, spots, venues and pairs. Many read
 * methods (photo count, spot lookup, pair status) only see what a matching fetch or add call has
 * already stored, so a fetch must complete first. Venue and pair lists are guarded by the instance
 * lock.
 */
package unnamed;

import android.graphics.Bitmap;

import com.privemex.modelclub.parse.parseclasses.ParseChatPhoto;
import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.privemex.modelclub.parse.parseclasses.ParsePair;
import com.privemex.modelclub.parse.parseclasses.ParseTravelPlan;
import com.privemex.modelclub.parse.parseclasses.ParseUserSpot;
import com.privemex.modelclub.parse.parseclasses.ParseVerification;
import com.privemex.sc.D129523;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ClubUser {

    /**
     * Null until fetchUserPhotos or saveMediaObject first fills it; isPhotoListMissing uses that
     * null to tell "not loaded" apart from "loaded but empty".
     */
    private List<ParseImageObject> userPhotos;
    private List<ParseChatPhoto> chatPhotos;
    private List<ParseUserSpot> userSpots;
    /**
     * Local venue list touched only through the synchronized add, remove, contains and count
     * methods; venues are matched by name, not by id or identity.
     */
    private List<Venue> venues;
    /**
     * Cached pair records from fetchPairs, setPair or setPairs; reads and writes in the pair
     * methods hold the instance lock.
     */
    private List<ParsePair> pairs;

    private boolean seeMoreHidden;

    private ParseUser user;

    private LoadingFlags mutex;

    private Date lastViewDate;
    private int viewedCount;
    private boolean seen;
    private String viewedUserObjectId;
    private boolean sendVerificationVideo = false;
    private int streamVisiblePhotoIndex = 0;
    private boolean isLiked = false;
    private boolean isUsedSC = false;

    /**
     * Becomes true after the first successful fetchUserSpots and is never reset, so callers can
     * tell whether userSpots reflects the server.
     */
    private boolean fetchedUserSpot = false;


    /**
     * Stores the ParseUser as given without fetching it, so field reads see only data already
     * loaded into that object.
     */
    public ClubUser(ParseUser user2) {
        this.user = user2;
        seeMoreHidden = false;
        mutex = new LoadingFlags(10);
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }

    /**
     * Set only at construction in the code shown; getPairStatus checks it on the target user
     * before anything else.
     */
    public boolean isUsedSc() {
        return isUsedSC;
    }

    public ParseUser getUser() {
        return user;
    }

    public int getBottleCount() {
        return user.getInt("bottleCount");
    }

    public int getSeatCount() {
        return user.getInt("seatCount");
    }

    public void setLastViewDate(Date lastViewDate2) {
        this.lastViewDate = lastViewDate2;
    }

    public Date getLastViewDate() {
        return lastViewDate;
    }

    public void setViewedCount(int viewedCount2) {
        this.viewedCount = viewedCount2;
    }

    public int getViewedCount() {
        return viewedCount;
    }

    public void setSeen(boolean seen2) {
        this.seen = seen2;
    }

    public boolean isSeen() {
        return seen;
    }

    /**
     * Compares objectIds with the repository's signed-in user; a null objectId here throws rather
     * than returning false.
     */
    public boolean isCurrentUser() {
        return getObjectId().equals(UserRepository.getInstance().getParseUser().getObjectId());
    }

    public void setViewedUserObjectId(String viewedUserObjectId2) {
        this.viewedUserObjectId = viewedUserObjectId2;
    }

    public String getViewedUserObjectId() {
        return viewedUserObjectId;
    }

    public void setSeeMoreHidden(boolean seeMoreHidden2) {
        this.seeMoreHidden = seeMoreHidden2;
    }

    public int getStreamVisiblePhotoIndex() {
        return streamVisiblePhotoIndex;
    }

    public void setStreamVisiblePhotoIndex(int streamVisiblePhotoIndex2) {
        this.streamVisiblePhotoIndex = streamVisiblePhotoIndex2;
    }

    /**
     * Sets all five type flags on every call, so earlier flags never linger; PG is the only case
     * that sets two flags true (isClubber and isPartyGirls), and any other value clears all five.
     * The save runs in the background with no callback, while the local object shows the new flags
     * at once.
     */
    public void setUserType(UserType userType) {
        try {
            switch (userType) {
                case MC:
                    user.put("isModelClub", true);
                    user.put("isClubber", false);
                    user.put("isPartyGirls", false);
                    user.put("isSG", false);
                    user.put("isRichMen", false);
                    break;
                case PG:
                    user.put("isModelClub", false);
                    user.put("isClubber", true);
                    user.put("isPartyGirls", true);
                    user.put("isSG", false);
                    user.put("isRichMen", false);
                    break;
                case SG:
                    user.put("isModelClub", false);
                    user.put("isClubber", false);
                    user.put("isPartyGirls", false);
                    user.put("isSG", true);
                    user.put("isRichMen", false);
                    break;
                case RM:
                    user.put("isModelClub", false);
                    user.put("isClubber", false);
                    user.put("isPartyGirls", false);
                    user.put("isSG", false);
                    user.put("isRichMen", true);
                    break;
                default:
                    user.put("isModelClub", false);
                    user.put("isClubber", false);
                    user.put("isPartyGirls", false);
                    user.put("isSG", false);
                    user.put("isRichMen", false);
                    break;
            }
            user.saveInBackground();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public boolean isSeeMoreHidden() {
        return seeMoreHidden;
    }

    /**
     * Test accounts get a fixed name picked by comparing the "TravelClub" label's type to MC or
     * PG, and get an empty name if it matches neither; other accounts read the name field. A
     * missing value gives "", and an exception gives "--", so callers can tell a failed read from
     * an empty name.
     */
    public String getClubName() {
        try {
            String szClubName = "";
            if (isTestAccount()) {
                if (UserType.fromLabel("TravelClub")
                        == UserType.MC) {
                    szClubName = "ModelClub";

                } else if (UserType
                        .fromLabel("TravelClub") == UserType.PG) {
                    szClubName = "PartyGirls";
                }
            } else {
                szClubName = user
                        .getString(D129523.lookup(14));
            }
            return szClubName == null ? "" : szClubName;
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return "--";
    }

    public int getLevel() {
        return user.getInt(D129523.lookup(18));
    }

    /**
     * A missing field and a failed read both return "", so callers can't tell them apart.
     */
    public String getDisplayName() {
        try {
            String szOut = user.getString(D129523
                    .lookup(69));
            if (szOut == null) {
                szOut = "";
            }
            return szOut;
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return "";
    }

    public String getAboutText() {
        try {
            String szOut = user.getString(D129523
                    .lookup(113));
            if (szOut == null) {
                szOut = "";
            }
            return szOut;
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return "";
    }

    /**
     * Linear scan of the repository's recent users by objectId; any exception, such as a null
     * entry, is logged and treated as not cached.
     */
    public boolean isInCachedUsers() {
        try {
            List<ClubUser> cachedUsers = UserRepository.getInstance()
                    .getRecentUsers();
            for (ClubUser cachedUser : cachedUsers) {
                if (cachedUser.getUser().getObjectId()
                        .equals(user.getObjectId())) {
                    return true;
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return false;
    }

    /**
     * True when the user record was updated within the last 20 minutes of device time. Example:
     * now 12:30, cutoff 12:10, updatedAt 12:15 gives true. A null updatedAt makes before throw,
     * which is caught and gives false.
     */
    public boolean isRecentlyActive() {
        try {
            long milliSeconds = (new Date()).getTime() - TimeUnit.MINUTES.toMillis(20);
            return (new Date(milliSeconds)).before(getLastUpdated());
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return false;
    }

    public Date getLastUpdated() {
        return user.getUpdatedAt();
    }

    /**
     * Checks for the field first so an absent value reads as false rather than relying on
     * getBoolean's default.
     */
    public boolean isPremium() {
        try {
            if (user.get(D129523
                    .lookup(32)) == null) {
                return false;
            }
            return user
                    .getBoolean(D129523
                            .lookup(32));
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return false;
    }

    /**
     * An absent isReviewed field counts as reviewed (true), but a read exception returns false.
     */
    public boolean isReviewed() {
        try {
            return user
                    .get("isReviewed") == null ? true
                    : user.getBoolean("isReviewed");
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return false;
    }

    public boolean isFemale() {
        try {
            return user.getBoolean(D129523
                    .lookup(19));
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return false;
    }

    public boolean isPartyGirls() {
        try {
            return user.getBoolean("isPartyGirls");
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return false;
    }

    public String getProfileImageUrl() {
        String szProfileImageUrl = "";
        try {
            if (isTestAccount()) {
                if (UserType.fromLabel("TravelClub") == UserType.MC) {
                    szProfileImageUrl = "drawable://" + R.mipmap.test_account_profile_mc;
                } else if (UserType
                        .fromLabel("TravelClub") == UserType.PG) {
                    szProfileImageUrl = "drawable://" + R.drawable.test_account_photo_pg;
                }
            } else {
                ParseImageObject imageObject = getProfileImage();
                if (imageObject != null) {
                    ParseFile imageFile = imageObject
                            .getSecondPhoto();
                    szProfileImageUrl = imageFile
                            .getUrl();
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return szProfileImageUrl;
    }

    /**
     * Returns the pointer stored on the user; its photo fields are readable only if that object
     * was loaded along with the user.
     */
    public ParseImageObject getProfileImage() {
        return (ParseImageObject) user.getParseObject(D129523.lookup(25));
    }

    /**
     * Same selection as getProfileImageUrl but takes the profile image's first photo, so the
     * thumbnail and the full profile image come from one ParseImageObject.
     */
    public String getThumbnailUrl() {
        String szThumnailUrl = "";
        try {
            if (isTestAccount()) {
                if (UserType.fromLabel("TravelClub") == UserType.MC) {
                    szThumnailUrl = "drawable://" + R.drawable.test_account_thumbnail_mc;
                } else if (UserType
                        .fromLabel("TravelClub") == UserType.PG) {
                    szThumnailUrl = "drawable://" + R.drawable.test_account_photo_pg;
                }
            } else {
                ParseImageObject imageObject = getProfileImage();
                if (imageObject != null) {
                    ParseFile imageFile = imageObject
                            .getFirstPhoto();
                    szThumnailUrl = imageFile
                            .getUrl();
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return szThumnailUrl;
    }

    /**
     * Test accounts always get "" here. For others, if reading the cover object's third photo
     * throws, a background fetch of the cover object starts with no callback so that a later call
     * may find its data loaded; this call still returns "".
     */
    public String getCoverImageUrl() {
        String szCoverImageUrl = "";
        if (!isTestAccount()) {
            try {
                ParseImageObject imageObject = (ParseImageObject) user.getParseObject(D129523.lookup(27));
                if (imageObject != null) {
                    ParseFile imageFile = imageObject.getThirdPhoto();
                    szCoverImageUrl = imageFile.getUrl();
                }
            } catch (Exception e) {
                DebugLog.logException(e);
                fetchCoverImage(null);
            }
        }
        return szCoverImageUrl;
    }

    /**
     * Does nothing and never calls the callback when the user has no cover object; otherwise the
     * callback gets the fetch error, or null on success.
     */
    public void fetchCoverImage(final OperationCallback callback) {
        try {
            ParseImageObject imageObject = (ParseImageObject) user
                    .getParseObject(D129523
                            .lookup(27));
            if (imageObject != null) {
                imageObject.fetchInBackground(new GetCallback<ParseObject>() {

                    @Override
                    public void done(ParseObject parseObject,
                                     ParseException parseException) {
                        try {
                            if (callback != null) {
                                callback.onComplete(getObjectId(),
                                        MediaOperation.FETCH_USER_COVER_IMAGE,
                                        parseException);
                            }
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public String getHeadline() {
        try {
            String szHeadline = user.getString(D129523
                    .lookup(91));
            if (szHeadline == null) {
                szHeadline = "";
            }
            return szHeadline;
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return "";
    }

    public String getUsername() {
        return user.getUsername();
    }

    public String getObjectId() {
        return user.getObjectId();
    }

    /**
     * Reads the raw value and casts it to Integer; a missing field gives 0, and a value of another
     * type throws a ClassCastException that is caught, also giving 0.
     */
    public int getVisitCount() {
        int nVisitCount = 0;
        try {
            if (user != null) {
                String szVisitCount = D129523
                        .lookup(92);
                Object oVisitCount = user.get(szVisitCount);
                if (oVisitCount != null) {
                    nVisitCount = (Integer) oVisitCount;
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return nVisitCount;
    }

    /**
     * Whole days from server time to the end date, rounded up. Example: an end date 36 hours ahead
     * gives 1.5, which rounds to 2; 12 hours past gives -0.5, which rounds to 0. A missing user, a
     * missing or non-Date end date, or no server time gives -1, so -1 also covers real dates
     * exactly one day past.
     */
    public int getDaysRemaining() {
        try {
            if (user == null) {
                return -1;
            }

            Object oEndDate = user.get(D129523.lookup(93));
            if (oEndDate == null) {
                return -1;
            }
            if (!(oEndDate instanceof Date)) {
                return -1;
            }

            Date dEndDate = (Date) oEndDate;
            Date currentDate = ServerClock.getInstance().getServerDate();
            if (currentDate == null) {
                return -1;
            }

            // Kept as double so the division yields fractional days for ceil; integer division
            // would truncate toward zero.
            double millisDiff = dEndDate.getTime() - currentDate.getTime();
            double msToDay = 1000 * 60 * 60 * 24;
            double daysDiff = millisDiff / msToDay;

            try {
                return ((int) (Math.ceil(daysDiff)));
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return -1;
    }

    public boolean isHidden() {
        return user.getBoolean(D129523
                .lookup(88));
    }

    /**
     * Allowed when the field isFemale also reads is false, or the user has a member center, or
     * premium status is required for chat under the current settings.
     */
    public boolean canMessage() {
        return !user.getBoolean(D129523
                .lookup(19)) || hasMemberCenter() || isPremiumRequiredForChat();
    }

    public boolean isVip() {
        return user.getBoolean(D129523
                .lookup(89));
    }

    public boolean isActive() {
        return user.getBoolean(D129523
                .lookup(12));
    }

    public boolean isTrial() {
        return user.getBoolean(D129523
                .lookup(105));
    }

    public String getEmail() {
        return user.getEmail();
    }

    public String getChatUserId() {
        return user.getString(D129523
                .lookup(29));
    }

    public boolean isNotified() {
        return user.getBoolean(D129523
                .lookup(66));
    }

    /**
     * True when the account was created within the last 24 hours, measured from server time, or
     * device time when the server clock has no value yet. A null createdAt, as on an unsaved user,
     * throws and gives false.
     */
    public boolean isNewUser() {
        try {
            Date currentDate = ServerClock.getInstance().getServerDate();
            if (currentDate == null) {
                currentDate = new Date();
            }

            long milliSeconds =
                    (currentDate).getTime() - TimeUnit.DAYS.toMillis(1);
            Date date = new Date(milliSeconds);
            return user.getCreatedAt().after(date);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return false;
    }

    public String getCheckinSpotName() {
        return user.getString("checkinSpotName");
    }

    /**
     * Matches the email against two looked-up values; a null email throws inside equals, which is
     * caught and gives false.
     */
    public boolean isTestAccount() {
        try {
            return user.getEmail().equals(D129523
                    .lookup(57)) ||
                    user.getEmail().equals(D129523
                            .lookup(58));
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return false;
    }

    public List<ParseImageObject> getUserPhotos() {
        return userPhotos;
    }

    /**
     * Returns 0 both before the photos are fetched and when the user has none.
     */
    public int getUserPhotoCount() {
        if (isPhotoListMissing()) {
            return 0;
        }
        return getUserPhotos().size();
    }

    /**
     * Queries all image objects owned by this user, newest first, and rebuilds userPhotos in
     * place. The list is cleared before the loop, so a failure partway leaves it partly filled.
     * Any exception in the handler, including one from a null result list, is logged and reported
     * as a wrapped ParseException under FETCH_USER_IMAGE.
     */
    public void fetchUserPhotos(final OperationCallback callback) {
        try {
            ParseQuery<ParseImageObject> imageQuery = ParseImageObject.createQuery();
            imageQuery.whereEqualTo(D129523.lookup(71), user);
            imageQuery.addDescendingOrder("createdAt");
            imageQuery.findInBackground(new FindCallback<ParseImageObject>() {

                @Override
                public void done(List<ParseImageObject> objects, ParseException e) {
                    try {
                        List<ParseImageObject> photoItems = new ArrayList<>();
                        if (userPhotos == null) {
                            userPhotos = new ArrayList<>();
                        }
                        userPhotos.clear();
                        DebugLog.error(getClubName());
                        // Example: newest-first results A (has video), B, C (first photo equals
                        // the thumbnail URL) end up as [A, C, B]. When several items match the
                        // thumbnail, each later match is inserted ahead of the earlier ones.
                        for (ParseImageObject item : objects) {
                            String videoUrl = "";
                            if (item != null) {
                                try {
                                    ParseFile videoFile = item.getVideo();
                                    if (videoFile != null) {
                                        videoUrl = videoFile.getUrl();
                                    }
                                } catch (Exception exp) {
                                    DebugLog.logException(exp);
                                }
                            }
                            String photoUrl = "";
                            if (item != null) {
                                try {
                                    ParseFile photoFile = item.getFirstPhoto();
                                    if (photoFile != null) {
                                        photoUrl = photoFile.getUrl();
                                    }
                                } catch (Exception exp) {
                                    DebugLog.logException(exp);
                                }
                            }
                            // Items with a video come first; the current thumbnail leads the remaining photos
                            if (videoUrl != null && !videoUrl.isEmpty()) {
                                userPhotos.add(item);
                                continue;
                            }
                            if (getThumbnailUrl() != null && !getThumbnailUrl().isEmpty()
                                    && photoUrl != null && !photoUrl.isEmpty()
                                    && getThumbnailUrl().equals(photoUrl)) {
                                photoItems.add(0, item);
                                continue;
                            }
                            photoItems.add(item);
                        }
                        userPhotos.addAll(photoItems);
                        // On success the callback runs with e as passed by Parse, so a query error
                        // with a non-null result list is still reported through e.
                        if (callback != null) {
                            callback.onComplete(user.getObjectId(),
                                    MediaOperation.FETCH_USER_IMAGE, e);
                        }
                    } catch (Exception exp) {
                        DebugLog.logException(exp);
                        if (callback != null) {
                            callback.onComplete(user.getObjectId(),
                                    MediaOperation.FETCH_USER_IMAGE,
                                    new ParseException(exp));
                        }
                    }
                }
            });
        } catch (Exception e) {
            DebugLog.logException(e);
            if (callback != null) {
                callback.onComplete(user.getObjectId(),
                        MediaOperation.FETCH_USER_IMAGE,
                        new ParseException(e));
            }
        }
    }

    /**
     * Refreshes the wrapped user's fields from the server; the callback gets only the error, since
     * the cached ClubUser reads the same refreshed object.
     */
    public void fetchUser(final OperationCallback callback) {
        user.fetchInBackground(new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject parseObject, ParseException e) {
                try {
                    if (callback != null) {
                        callback.onComplete(getObjectId(),
                                MediaOperation.FETCH_USER, e);
                    }
                } catch (Exception exp) {
                    DebugLog.logException(exp);
                }
            }
        });
    }

    public boolean isAgent() {
        return user.getBoolean("isAgent");

    }

    public boolean hasTravelPlan() {
        return user.getBoolean("hasTravelPlan");
    }

    public void setHasTravelPlan(boolean hasTravelPlan) {
        user.put("hasTravelPlan", hasTravelPlan);
        user.saveInBackground();
    }

    /**
     * Needs both the user's own flag and the global setting to be true.
     */
    public boolean isPremiumRequiredForChat() {
        return user.getBoolean("requiresPremiumStatusForChat") && UserRepository.getInstance().getSettings().shouldLookForPremiumFemaleUsers();
    }

    public boolean hasMemberCenter() {
        return user
                .getBoolean("isHaveMemberCenter");
    }

    /**
     * Any of the three files may be null and is then left unset on the new object, which is always
     * owned by this user. On a successful save the object is put at the front of userPhotos,
     * matching the newest-first order of fetchUserPhotos. The callback gets the new object even
     * when the save failed.
     */
    public void saveMediaObject(MediaItem mediaItem, ParseFile videoFile,
                                ParseFile firstPhotoFile, ParseFile secondPhotoFile,
                                final TypedOperationCallback<ParseImageObject> callback) {

        try {
            final ParseImageObject parseImageObject = new ParseImageObject();
            if (videoFile != null) {
                parseImageObject.setVideo(videoFile);
            }

            if (firstPhotoFile != null) {
                parseImageObject.setFirstPhoto(firstPhotoFile);
            }

            if (secondPhotoFile != null) {
                parseImageObject.setSecondPhoto(secondPhotoFile);
            }

            parseImageObject.setOwner(user);
            parseImageObject.saveInBackground(new SaveCallback() {

                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        if (userPhotos == null) {
                            userPhotos = new ArrayList<>();
                        }

                        userPhotos.add(0, parseImageObject);

                        // Set Has Video Flag
                        if (mediaItem.isCached()) {
                            setHasVideo(true);
                        }
                    }

                    if (callback != null) {
                        callback.onComplete(getObjectId(),
                                MediaOperation.SAVE_MEDIA_OBJECT,
                                parseImageObject, e);
                    }
                }
            });
        } catch (Exception e) {
            // Errors thrown while building the object are reported with a null object and are not
            // logged.
            if (callback != null) {
                callback.onComplete(getObjectId(),
                        MediaOperation.SAVE_MEDIA_OBJECT, null,
                        new ParseException(e));
            }
        }
    }

    /**
     * Recomputes the hasVideo flag from the server after a delete: true when at least one of the
     * user's image objects has a video. On a query error the flag is left as it was.
     */
    private void refreshHasVideo() {
        ParseQuery<ParseImageObject> imageQuery = ParseImageObject.createQuery();
        imageQuery.whereEqualTo(D129523.lookup(71), user);
        imageQuery.whereExists("video");
        imageQuery.findInBackground(new FindCallback<ParseImageObject>() {

            @Override
            public void done(List<ParseImageObject> objects, ParseException e) {
                if (e == null) {
                    setHasVideo((objects != null && objects.size() > 0));
                }
            }

        });
    }

    /**
     * Saves with no callback, so a failed save leaves the local and server values out of step.
     */
    private void setHasVideo(boolean hasVideo) {
        user.put("hasVideo", hasVideo);
        user.saveInBackground();
    }

    public boolean hasVideo() {
        return user.getBoolean("hasVideo");
    }

    /**
     * Creates a new unreviewed, unapproved verification record dated by server time, or device
     * time if the server clock has no value. The callback reports under FETCH_USER_IMAGE with the
     * save error.
     */
    public void submitVerificationVideo(ParseFile videoFile,
                                        final OperationCallback callBack) {
        ParseVerification verification = new ParseVerification();
        verification.setApproved(false);
        verification.setDateSent(ServerClock.getInstance().getServerDate() != null ? ServerClock.getInstance().getServerDate() : new Date());
        verification.setReviewed(false);
        verification.setUser(user);
        verification.setVideo(videoFile);
        verification.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (callBack != null) {
                    callBack.onComplete(getObjectId(),
                            MediaOperation.FETCH_USER_IMAGE, e);
                }
            }
        });
    }

    /**
     * The pointer changes locally at once; profile and thumbnail URLs read from it right away,
     * before the save finishes.
     */
    public void setProfileImage(ParseImageObject parseImageObject, final OperationCallback callback) {
        user.put(D129523.lookup(25), parseImageObject);
        user.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                try {
                    if (callback != null) {
                        callback.onComplete(getObjectId(),
                                MediaOperation.SAVE_USER_INFO, e);
                    }
                } catch (Exception exp) {
                    DebugLog.logException(exp);
                }
            }
        });
    }

    /**
     * Only the hasVideo refresh waits for a successful delete; the local list removal and the
     * callback run either way. Each step has its own try so a failure in one, such as userPhotos
     * still being null, does not skip the next.
     */
    public void deletePhoto(final ParseImageObject photo, final OperationCallback callback) {
        photo.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    try {
                        refreshHasVideo();//check if has video or not
                    } catch (Exception exp) {
                        DebugLog.logException(exp);
                    }
                }
                try {
                    getUserPhotos().remove(photo);
                } catch (Exception exp) {
                    DebugLog.logException(exp);
                }
                try {
                    if (callback != null) {
                        callback.onComplete(getObjectId(),
                                MediaOperation.DELETE_PHOTO, e);
                    }
                } catch (Exception exp) {
                    DebugLog.logException(exp);
                }
            }
        });

    }

    /**
     * Turns the newest verification record into a code: none gives 0, not yet reviewed gives 1,
     * reviewed and approved gives 4, reviewed and rejected gives 2, or 3 once the total record
     * count reaches the settings' maximum. Example: with a maximum of 3, two rejected records give
     * 2 and a third rejected one gives 3. A query failure gives -1.
     */
    public void fetchVerificationStatus(
            final TypedOperationCallback<Integer> callBack) {
        try {
            ParseQuery<ParseVerification> query = ParseVerification
                    .createQuery();
            query.whereEqualTo("user", user);
            query.orderByDescending("createdAt");
            query.findInBackground(new FindCallback<ParseVerification>() {
                @Override
                public void done(List<ParseVerification> objects,
                                 ParseException e) {
                    if (e == null) {
                        int verificationStatus = 0;
                        if (objects != null && objects.size() >= 1) {
                            ParseVerification verification = objects.get(0);
                            if (verification.isReviewed()
                                    && verification.isApproved()) {
                                verificationStatus = 4;
                            } else if (verification.isReviewed()
                                    && !verification.isApproved()) {
                                verificationStatus = objects.size() >= UserRepository.getInstance().getSettings().getMaxVerificationRequestCount() ? 3 : 2;
                            } else if (verification.isReviewed()) {
                                verificationStatus = 0;
                            } else {
                                verificationStatus = 1;
                            }
                        }

                        if (callBack != null) {
                            callBack.onComplete(getObjectId(),
                                    MediaOperation.FETCH_VERIFICATION_VIDEOS,
                                    verificationStatus, e);
                        }
                    } else {
                        DebugLog.logException(e);
                        if (callBack != null) {
                            callBack.onComplete(getObjectId(),
                                    MediaOperation.FETCH_VERIFICATION_VIDEOS, -1,
                                    e);
                        }
                    }
                }
            });
        } catch (Exception e) {
            DebugLog.logException(e);
            if (callBack != null) {
                callBack.onComplete(getObjectId(),
                        MediaOperation.FETCH_VERIFICATION_VIDEOS, -1,
                        new ParseException(e));
            }
        }
    }

    public void setSendVerificationVideo(boolean sendVerificationVideo) {
        this.sendVerificationVideo = sendVerificationVideo;
    }

    /**
     * No duplicate check here; callers that want uniqueness check containsVenue first, as
     * fetchUserSpots does.
     */
    public synchronized void addVenue(Venue venue) {
        if (venue == null) {
            return;
        }
        if (venues == null) {
            venues = new ArrayList<>();
        }
        venues.add(venue);
    }

    /**
     * Removes at most the first entry whose name equals the given venue's name; entries with null
     * names are skipped. The break right after remove stops the loop before the iterator moves on.
     */
    public synchronized void removeVenue(Venue venue) {
        if (venues == null || venue == null) {
            return;
        }
        for (Venue item : venues) {
            if (item == null || item.getName() == null
                    || venue.getName() == null) {
                continue;
            }
            if (item.getName().equals(venue.getName())) {
                venues.remove(item);
                break;
            }
        }
    }

    /**
     * A null name on the given venue throws inside the loop, and the catch turns that into false.
     */
    public synchronized boolean containsVenue(Venue venue) {
        if (venues == null || venue == null) {
            return false;
        }
        try {
            for (Venue item : venues) {
                if (venue.getName().equals(item.getName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public synchronized int getVenueCount() {
        if (venues == null) {
            return 0;
        }
        return venues.size();
    }


    public List<ParseUserSpot> getUserSpots() {
        return userSpots;
    }

    public boolean isFetchedUserSpot() {
        return fetchedUserSpot;
    }

    /**
     * Replaces userSpots with the server list, newest first, and adds a venue for each spot not
     * already in the venue list by name. The spot's id becomes the venue's name and its name the
     * venue's id, the reverse of how createUserSpot builds a spot from a venue. The
     * hasFavoriteSpot flag is saved only when it differs from whether any spot exists.
     */
    public void fetchUserSpots(final TypedOperationCallback<List<ParseUserSpot>> callback) {
        ParseQuery<ParseUserSpot> query = ParseUserSpot.createQuery();
        query.addDescendingOrder("createdAt");
        query.whereEqualTo("user", user);
        query.findInBackground(new FindCallback<ParseUserSpot>() {
            @Override
            public void done(List<ParseUserSpot> objects, ParseException e) {
                if (e == null) {
                    if (userSpots == null) {
                        userSpots = new ArrayList<>();
                    }
                    userSpots.clear();
                    userSpots.addAll(objects);
                    for (ParseUserSpot item : userSpots) {
                        if (item != null) {
                            Venue venue = new Venue();
                            venue.setId(item.getName());
                            venue.setName(item.getId());
                            if (!containsVenue(venue)) {
                                addVenue(venue);
                            }
                        }
                    }
                    boolean hasSpot = (userSpots != null && userSpots.size() > 0);
                    if (hasFavoriteSpot() != hasSpot) {
                        setHasFavoriteSpot(hasSpot);
                        user.saveInBackground();
                    }
                    fetchedUserSpot = true;
                }
                // The callback runs on failure too, with the error and whatever result list Parse
                // passed.
                if (callback != null) {
                    callback.onComplete(getObjectId(), MediaOperation.FETCH_USER_SPOT, objects, e);
                }
            }
        });
    }

    /**
     * The venue is added to the local list before the server check, so it shows locally even if
     * the later save fails. A spot already on the server with an id equal to the venue name
     * reports true with no new record.
     */
    public void addUserSpot(final Venue venue, final TypedOperationCallback<Boolean> callback) {
        if (venue == null) {
            if (callback != null) {
                callback.onComplete(getObjectId(), MediaOperation.ADD_USER_SPOT, false, new ParseException(new Exception("FoursquareVenue is NULL")));
            }
            return;
        }

        addVenue(venue);

        ParseQuery<ParseUserSpot> query = ParseUserSpot.createQuery();
        query.whereEqualTo("user", user);
        query.whereEqualTo("id", venue.getName());
        query.findInBackground(new FindCallback<ParseUserSpot>() {
            @Override
            public void done(List<ParseUserSpot> objects, ParseException e) {
                if (e == null) {
                    if (objects != null && objects.size() > 0) {
                        if (callback != null) {
                            callback.onComplete(getObjectId(), MediaOperation.ADD_USER_SPOT, true, null);
                        }
                        return;
                    }
                    createUserSpot(venue, callback);
                } else {
                    if (callback != null) {
                        // A failed lookup is reported under FETCH_USER_SPOT with a null result
                        // rather than ADD_USER_SPOT, so callers that switch on the operation
                        // should handle both.
                        callback.onComplete(getObjectId(), MediaOperation.FETCH_USER_SPOT, null, e);
                    }
                }
            }
        });
    }

    /**
     * Stores the venue name as the spot id and the venue id as the spot name, the same mapping
     * fetchUserSpots and findUserSpot rely on. On success the spot goes to the front of userSpots
     * and the push channels are rebuilt. The favourite-spot flag is brought in line with the list
     * even when the save failed.
     */
    private void createUserSpot(final Venue venue, final TypedOperationCallback<Boolean> callback) {
        final ParseUserSpot spot = new ParseUserSpot();
        spot.setId(venue.getName());
        spot.setName(venue.getId());
        spot.setUser(user);
        spot.setFemale(isFemale());
        spot.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    if (userSpots == null) {
                        userSpots = new ArrayList<>();
                    }
                    userSpots.add(0, spot);
                    updateInstallationChannels();
                }
                boolean hasSpot = (userSpots != null && userSpots.size() > 0);
                if (hasFavoriteSpot() != hasSpot) {
                    setHasFavoriteSpot(hasSpot);
                    user.saveInBackground();
                }
                if (callback != null) {
                    callback.onComplete(getObjectId(), MediaOperation.ADD_USER_SPOT, (e == null), e);
                }
            }
        });
    }

    /**
     * The local venue is removed right away, before the server delete, by building a venue whose
     * name is the spot id to match removeVenue's name comparison. List and channel updates happen
     * only after a successful delete; an exception there, such as userSpots being null, is logged
     * and the callback still runs.
     */
    public void removeUserSpot(final ParseUserSpot spot, final TypedOperationCallback<Boolean> callback) {
        Venue venue = new Venue();
        venue.setId(spot.getName());
        venue.setName(spot.getId());
        removeVenue(venue);
        spot.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    try {
                        userSpots.remove(spot);
                        boolean hasSpot = (userSpots != null && userSpots.size() > 0);
                        if (hasFavoriteSpot() != hasSpot) {
                            setHasFavoriteSpot(hasSpot);
                            user.saveInBackground();
                        }
                        updateInstallationChannels();
                    } catch (Exception ex) {
                        DebugLog.logException(ex);
                    }
                }
                if (callback != null) {
                    callback.onComplete(getObjectId(), MediaOperation.REMOVE_USER_SPOT, (e == null), e);
                }
            }
        });
    }

    /**
     * Matches the venue's name against each cached spot's id; returns null when spots were never
     * fetched. A venue with a null name throws.
     */
    public ParseUserSpot findUserSpot(Venue venue) {
        if (userSpots == null || venue == null) {
            return null;
        }
        for (ParseUserSpot spot : userSpots) {
            if (venue.getName().equals(spot.getId())) {
                return spot;
            }
        }
        return null;
    }

    /**
     * Unlike findUserSpot this has no null check on venue, and a spot with a null id throws.
     */
    public boolean hasUserSpot(Venue venue) {
        if (userSpots == null) {
            return false;
        }
        for (ParseUserSpot spot : userSpots) {
            if (spot.getId().equals(venue.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the device installation's whole channel list with the ids of the cached spots, so
     * having no spots subscribes the device to no channels. The result is only logged; callers
     * aren't told whether the save failed.
     */
    public void updateInstallationChannels() {
        ParseInstallation installation = ParseInstallation
                .getCurrentInstallation();
        List<String> venueIdArray = new ArrayList<>();
        if (userSpots != null) {
            for (ParseUserSpot spot : userSpots) {
                venueIdArray.add(spot.getId());
            }
        }
        installation.put("channels", venueIdArray);
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    DebugLog.error("Channel is Set");
                } else {
                    DebugLog.logException(e);
                }
            }
        });
    }

    /**
     * Both fields change locally before the save; the callback gets true only when the save
     * succeeded.
     */
    public void setCheckIn(String spotName, String spotId, final TypedOperationCallback<Boolean> callback) {
        user.put("checkinSpotName", spotName);
        user.put("checkinSpotId", spotId);
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                try {
                    if (callback != null) {
                        callback.onComplete(getObjectId(), MediaOperation.SET_CHECK_IN, (e == null), e);
                    }
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        });
    }

    /**
     * Reports under the same SET_CHECK_IN tag as setCheckIn, so a callback can't tell a clear from
     * a set by the operation alone.
     */
    public void clearCheckIn(final TypedOperationCallback<Boolean> callback) {
        user.remove("checkinSpotName");
        user.remove("checkinSpotId");
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                try {
                    if (callback != null) {
                        callback.onComplete(getObjectId(), MediaOperation.SET_CHECK_IN, (e == null), e);
                    }
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        });
    }

    public boolean hasFavoriteSpot() {
        return user.getBoolean("hasFavoriteSpot");
    }

    /**
     * Sets the field locally only; callers in this class follow it with user.saveInBackground.
     */
    public void setHasFavoriteSpot(boolean hasFavoriteSpot) {
        user.put("hasFavoriteSpot", hasFavoriteSpot);
    }

    /**
     * Sets the promotion end to 24 hours after server time. Example: server time 10:00 gives an
     * end of 10:00 the next day. Unlike isNewUser there is no device-clock fallback, so the server
     * clock must already have a value or this throws before anything is saved.
     */
    public void saveTravelPlan(final ParseTravelPlan plan, final ParseResultCallback<ParseTravelPlan> callback) {
        plan.setPromotionEndDate(new Date(ServerClock.getInstance().getServerDate().getTime() + (1000 * 60 * 60 * 24)));
        plan.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (callback != null) {
                    callback.onResult(plan, e);
                }
                // The caller's callback has already run at this point. The promotion purchase
                // follows only a successful save, and it is skipped when the cached user is female
                // or the settings give no free chat day for a promotion purchase.
                if (e == null) {
                    try {
                        if (UserRepository.getInstance().getCachedUser().isFemale() || !UserRepository.getInstance().getSettings().shouldProvideOneDayFreeChatForPromotionPurchase()) {
                            return;
                        }
                        UserRepository.getInstance().purchaseTravelPlan(ClubUser.this, plan, "", null);
                    } catch (Exception ex) {
                        DebugLog.logException(ex);
                    }
                }
            }
        });
    }


    /**
     * Picks the counterpart side by this user's gender (male side for a female user, female side
     * otherwise) and compares objectIds. The loop does not stop at a match, so with duplicates the
     * last matching pair in the list wins.
     */
    public ParsePair findPairWith(ClubUser targetUser) {
        synchronized (this) {
            ParsePair pairSource = null;
            if (pairs != null) {
                for (ParsePair pair : pairs) {
                    if (pair == null) {
                        continue;
                    }
                    ParseUser pairUser = isFemale() ? pair.getMale() : pair.getFemale();
                    if (pairUser.getObjectId().equals(targetUser.getObjectId())) {
                        pairSource = pair;
                    }
                }
            }
            return pairSource;
        }
    }

    /**
     * False when this user is already liked or the target lacks the isPartyGirls flag. With no
     * existing pair it is true; with one, a female user needs status 1 and a male user status 2,
     * the same statuses getPairsByRole collects.
     */
    public boolean canPairWith(ClubUser targetUser) {
        if (isLiked()) {
            return false;
        }

        if (!targetUser.isPartyGirls()) {
            return false;
        }

        ParsePair pair = findPairWith(targetUser);
        if (pair != null) {
            if (isFemale()) {
                return pair.getStatus() == 1;
            }
            return pair.getStatus() == 2;
        }

        return true;
    }

    /**
     * Engaged statuses differ by gender: 8, 9, 10 or 17 for a female user; 4, 5, 6 or 17 for a
     * male user. No cached pair gives false.
     */
    public boolean isPairEngaged(ClubUser targetUser) {
        ParsePair pair = findPairWith(targetUser);
        if (pair == null) {
            return false;
        }

        if (isFemale()) {
            switch (pair.getStatus()) {
                case 8:
                case 9:
                case 10:
                case 17:
                    return true;
                default:
                    return false;
            }
        }

        switch (pair.getStatus()) {
            case 4:
            case 5:
            case 6:
            case 17:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns a code from 0 to 3. A target without isPartyGirls, or one flagged by isUsedSc, gives
     * 3. With no cached pair, 1 if the target is liked, else 0. With a pair, status 1 and 2 map
     * crosswise by gender: female gives 1 to 0 and 2 to 2, male gives 1 to 1 and 2 to 0. Statuses
     * 4 to 6, 8 to 10 and 17 give 3, and all others give 0.
     */
    public int getPairStatus(ClubUser targetUser) {
        if (!targetUser.isPartyGirls()) {
            return 3;
        }
        if (targetUser.isUsedSc()) {
            return 3;
        }

        ParsePair pair = findPairWith(targetUser);
        if (pair == null) {
            if (targetUser.isLiked()) {
                return 1;
            }
            return 0;
        }

        if (isFemale()) {
            switch (pair.getStatus()) {
                case 1:
                    return 0;
                case 2:
                    return 2;

                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 17:
                    return 3;

                case 70:
                case 71:
                    return 0;

                case 98:
                case 99:
                    return 0;

                default:
                    break;
            }
        } else {
            switch (pair.getStatus()) {
                case 1:
                    return 1;
                case 2:
                    return 0;

                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 17:
                    return 3;

                case 70:
                case 71:
                    return 0;

                case 98:
                case 99:
                    return 0;

                default:
                    break;
            }
        }

        return 0;
    }

    /**
     * Returns a new list, so callers may change it freely. The null check runs before taking the
     * lock, so a concurrent setPairs(null) between the check and the loop would throw.
     */
    public List<ParsePair> getPairsByRole() {
        List<ParsePair> result = new ArrayList<>();
        if (pairs == null) {
            return result;
        }

        synchronized (this) {
            int status = isFemale() ? 1 : 2;
            for (ParsePair item : pairs) {
                if (item != null && status == item.getStatus()) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Builds fresh ClubUser wrappers for the counterparts; their photo, spot and pair caches start
     * empty, and a pair whose counterpart read throws is skipped after logging.
     */
    public List<ClubUser> getPairedUsers() {
        List<ClubUser> result = new ArrayList<>();
        List<ParsePair> pairsByRole = getPairsByRole();
        if (pairsByRole != null) {
            for (ParsePair item : pairsByRole) {
                try {
                    ParseUser user = isFemale() ? item.getMale() : item.getFemale();
                    result.add(new ClubUser(user));
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }
        return result;
    }

    /**
     * Compares by objectId and returns the first match; a pair with a null objectId throws inside
     * the loop.
     */
    public ParsePair findPairById(String pairId) {
        if (pairs == null) {
            return null;
        }
        synchronized (this) {
            for (ParsePair item : pairs) {
                if (item != null && item.getObjectId().equals(pairId)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Replaces any cached pair with the same objectId, then appends, so an updated pair always
     * moves to the end of the list. The given pair must be non-null with an objectId, since each
     * entry is compared by its objectId.
     */
    public void setPair(ParsePair pair) {
        if (pairs == null) {
            pairs = new ArrayList<>();
        }
        synchronized (this) {
            for (int i = 0; i < pairs.size(); i++) {
                if (pairs.get(i).getObjectId().equals(pair.getObjectId())) {
                    pairs.remove(i);
                    break;
                }
            }
            pairs.add(pair);
        }
    }

    /**
     * Replaces the cached pair list; null clears it until the next fetchPairs.
     */
    public void setPairs(List<ParsePair> pairs) {
        synchronized (this) {
            this.pairs = pairs;
        }
    }

    /**
     * Loads this user's pairs on the side chosen by gender, limited to statuses below 80 and 1000
     * results, most recently updated first. Both users and their UserPhoto pointers are included
     * so counterpart photos can be read without more fetches.
     */
    public void fetchPairs(final TypedOperationCallback<List<ParsePair>> callback) {
        try {
            List<String> statuses = new ArrayList<>();
            statuses.add(getObjectId());
            ParseQuery<ParsePair> pairQuery = ParsePair.createQuery();
            pairQuery.addDescendingOrder("updatedAt");
            if (isFemale()) {
                pairQuery.whereEqualTo("female", user);
            } else {
                pairQuery.whereEqualTo("male", user);
            }
            pairQuery.whereLessThan("status", 80);
            pairQuery.include("female");
            pairQuery.include("male");
            pairQuery.include("female.UserPhoto");
            pairQuery.include("male.UserPhoto");
            pairQuery.setLimit(1000);
            DebugLog.error("findAllPair");
            pairQuery.findInBackground(new FindCallback<ParsePair>() {
                @Override
                public void done(List<ParsePair> objects, ParseException e) {
                    if (e == null) {
                        // The cached list is refilled in place under the lock, so other references
                        // to the same list see the new contents rather than a stale copy.
                        synchronized (ClubUser.this) {
                            if (pairs == null) {
                                pairs = new ArrayList<>();
                            }

                            pairs.clear();
                            pairs.addAll(objects);
                            for (ParsePair obj : objects) {
                                DebugLog.error("CLB: " +obj.getObjectId());
                            }
                        }
                    }
                    // The callback receives the live cached list, not a copy; on failure it is
                    // whatever was cached before, possibly null.
                    if (callback != null) {
                        callback.onComplete(getObjectId(), MediaOperation.FIND_PAIRS, pairs, e);
                    }
                }
            });
        } catch (Exception ex) {
            DebugLog.logException(ex);
            if (callback != null) {
                callback.onComplete(getObjectId(), MediaOperation.FIND_PAIRS, pairs, new ParseException(ex));
            }
        }
    }

    /**
     * Missing chat name or password fields read as "" rather than null.
     */
    public String getChatUserName() {
        String chatUserName = user.getString("QBName");
        if (chatUserName == null) {
            chatUserName = "";
        }
        return chatUserName;
    }

    public String getChatPassword() {
        String chatPassword = user.getString("QBPassword");
        if (chatPassword == null) {
            chatPassword = "";
        }
        return chatPassword;
    }

    public boolean isPhotoListMissing() {
        return getUserPhotos() == null;
    }

    /**
     * Reads the whole file into memory with a buffer sized to the file length and wraps the bytes
     * as an mp4 ParseFile. A read IOException is logged and the bytes read so far are still
     * returned.
     */
    private ParseFile createVideoFile(String filePath)
            throws FileNotFoundException {
        File video = new File(filePath);
        FileInputStream fileInputStream = new FileInputStream(video);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[(int) video.length()];
        int len = 0;
        try {
            while ((len = fileInputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
        } catch (IOException e) {
            DebugLog.logException(e);
        }
        byte[] videoByteData = bos.toByteArray();
        return new ParseFile("AVideo.mp4", videoByteData);
    }

    /*********************MEDIA FUNCTIONS****************************************/
    public void uploadVideo(String videoFilePath,
                            final TypedOperationCallback<ParseFile> callback,
                            final MediaProgressCallback progressCallback) {
        try {
            final ParseFile videoFile = createVideoFile(videoFilePath);
            videoFile.saveInBackground(new SaveCallback() {
                                           @Override
                                           public void done(ParseException e) {
                                               if (callback != null) {
                                                   callback.onComplete(getObjectId(),
                                                           MediaOperation.LOADING_VIDEO,
                                                           videoFile, e);
                                               }
                                           }
                                       },
                    new ProgressCallback() {
                        @Override
                        public void done(Integer percentDone) {
                            if (progressCallback != null) {
                                progressCallback.onProgress(getObjectId(),
                                        MediaOperation.LOADING_VIDEO, percentDone);
                            }
                        }
                    });
        } catch (FileNotFoundException e) {
            if (callback != null) {
                callback.onComplete(getObjectId(),
                        MediaOperation.LOADING_VIDEO, null,
                        new ParseException(e));
            }
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 80 and uploads it. The callback receives the
     * ParseFile even when the upload failed, so callers must check the error before using its URL.
     */
    public void uploadPhoto(Bitmap photo,
                            final TypedOperationCallback<ParseFile> callback,
                            final MediaProgressCallback progressCallback) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] images = baos.toByteArray();
            final ParseFile photoFile = new ParseFile("photo.jpg", images);
            photoFile.saveInBackground(new SaveCallback() {
                                           @Override
                                           public void done(ParseException e) {
                                               if (callback != null) {
                                                   callback.onComplete(getObjectId(),
                                                           MediaOperation.LOADING_PHOTO,
                                                           photoFile, e);
                                               }
                                           }
                                       },
                    new ProgressCallback() {
                        @Override
                        public void done(Integer percentDone) {
                            if (progressCallback != null) {
                                progressCallback.onProgress(getObjectId(),
                                        MediaOperation.LOADING_PHOTO, percentDone);
                            }
                        }
                    });
        } catch (Exception e) {
            DebugLog.logException(e);
            if (callback != null) {
                callback.onComplete(getObjectId(),
                        MediaOperation.LOADING_PHOTO, null,
                        new ParseException(e));
            }
        }
    }


    /**
     * Includes every cached list and flag, which can be long when pairs or photos are loaded.
     */
    @Override
    public String toString() {
        return "User{" +
                "user=" + user +
                ", userPhotos=" + userPhotos +
                ", userChatPhotos=" + chatPhotos +
                ", userSpots=" + userSpots +
                ", userVenueList=" + venues +
                ", pairList=" + pairs +
                ", isSeeMoreHidden=" + seeMoreHidden +
                ", lastViewDate=" + lastViewDate +
                ", viewedCount=" + viewedCount +
                ", isSeen=" + seen +
                ", viewedUserObjectID='" + viewedUserObjectId + '\'' +
                ", isSendVerificationVideo=" + sendVerificationVideo +
                ", streamVisiblePhotoIndex=" + streamVisiblePhotoIndex +
                ", mutex=" + mutex +
                ", isLiked=" + isLiked +
                ", isUsedSC=" + isUsedSC +
                ", fetchedUserSpot=" + fetchedUserSpot +
                '}';
    }
}
