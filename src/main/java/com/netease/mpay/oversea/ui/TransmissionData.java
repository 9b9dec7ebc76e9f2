/*
 * Carries request data between screens as Parcelables while keeping the callbacks in static maps
 * of this class. Each data type writes its strings and flags into the Parcel with an int callback
 * id, the hashCode under which its constructor registered the callback; after unparceling,
 * getCallback looks the callback up again by that id. This works only where sender and receiver
 * share the same static maps, as within one process. A subclass parcel extends its parent's:
 * writeToParcel calls super first, and the Parcel constructors read in that same order.
 */
package com.netease.mpay.oversea.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.netease.mpay.oversea.FeedbackCallback;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.PaymentCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.ui.WebLoginVerifier.VerifyCallback;

import java.io.Serializable;
import java.util.HashMap;

public class TransmissionData implements Serializable {

    // callback
    private static HashMap<Integer, MpayLoginCallback> mpayLoginCallbacks = new HashMap<>();
    /**
     * Registries keyed by callback hashCode; registering a second callback with the same hashCode
     * replaces the first. Login, payment and feedback entries are read with get and stay in their
     * maps, while API-login entries are removed when fetched.
     */
    private static HashMap<Integer, PaymentCallback> paymentCallbacks = new HashMap<>();
    private static HashMap<Integer, FeedbackCallback> feedbackCallbacks = new HashMap<>();
    private static HashMap<Integer, SyncApiAuthCallback> syncApiAuthCallbacks = new HashMap<>();

    public static class BaseData implements Parcelable {
        /**
         * Free-form string every data type carries; checkSyncAuth passes the game id here.
         */
        public final String payload;

        BaseData(String payload) {
            this.payload = payload;
        }

        /**
         * Reads payload first, matching writeToParcel; subclasses read their own fields after
         * calling this.
         */
        protected BaseData(Parcel in) {
            payload = in.readString();
        }

        public static final Creator<BaseData> CREATOR = new Creator<BaseData>() {
            @Override
            public BaseData createFromParcel(Parcel in) {
                return new BaseData(in);
            }

            @Override
            public BaseData[] newArray(int size) {
                return new BaseData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(payload);
        }
    }

    public static class ApiLoginData extends BaseData implements Parcelable {
        public static final Creator<ApiLoginData> CREATOR = new Creator<ApiLoginData>() {
            @Override
            public ApiLoginData createFromParcel(Parcel in) {
                return new ApiLoginData(in);
            }

            @Override
            public ApiLoginData[] newArray(int size) {
                return new ApiLoginData[size];
            }
        };

        /**
         * Key into syncApiAuthCallbacks, or -1 when no callback was given.
         */
        private final int callbackId;

        protected ApiLoginData(Parcel in) {
            super(in);
            callbackId = in.readInt();
        }

        public ApiLoginData(String payload, SyncApiAuthCallback callback) {
            super(payload);
            callbackId = registerCallback(callback);
        }

        /**
         * Stores the callback under its hashCode and returns that as the id; a null callback
         * stores nothing and yields -1.
         */
        private int registerCallback(SyncApiAuthCallback callback) {
            if (callback != null) {
                syncApiAuthCallbacks.put(callback.hashCode(), callback);
                return callback.hashCode();
            }

            return -1;
        }

        /**
         * One-shot: remove hands back the callback and drops it from the map, so a second call
         * returns null.
         */
        public SyncApiAuthCallback getCallback() {
            if (syncApiAuthCallbacks != null) {
                return syncApiAuthCallbacks.remove(callbackId);
            }
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            // Written after payload, the order the Parcel constructor reads back.
            parcel.writeInt(callbackId);
        }

    }

    public static class LoginData extends BaseData implements Parcelable {
        /**
         * Written with writeSerializable, so LoginScene must be Serializable.
         */
        public final LoginScene loginType;
        public final String tag;

        private final int callbackId;

        public LoginData(String payload, LoginScene loginType, MpayLoginCallback callback) {
            // Delegates with a null tag.
            this(payload, null, loginType, callback);
        }

        public LoginData(String payload, String tag, LoginScene loginType,
                         MpayLoginCallback callback
        ) {
            super(payload);

            callbackId = registerCallback(callback);

            this.loginType = loginType;
            this.tag = tag;
        }

        private int registerCallback(MpayLoginCallback callback) {
            if (callback != null) {
                mpayLoginCallbacks.put(callback.hashCode(), callback);
                return callback.hashCode();
            }

            return -1;
        }

        /**
         * Reads with get, so the same callback can be fetched more than once and stays registered.
         */
        public MpayLoginCallback getCallback() {
            if (mpayLoginCallbacks != null) {
                return mpayLoginCallbacks.get(callbackId);
            }

            return null;
        }

        /**
         * Field order must mirror writeToParcel: payload, callbackId, tag, then loginType.
         */
        public LoginData(Parcel in) {
            super(in);
            callbackId = in.readInt();
            tag = in.readString();
            loginType = (LoginScene) in.readSerializable();
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            parcel.writeInt(callbackId);
            parcel.writeString(tag);
            parcel.writeSerializable(loginType);
        }

        public static final Creator<LoginData> CREATOR = new Creator<LoginData>() {
            @Override
            public LoginData createFromParcel(Parcel in) {
                return new LoginData(in);
            }

            @Override
            public LoginData[] newArray(int size) {
                return new LoginData[size];
            }
        };
    }

    public static class LoginDataWithUI extends LoginData implements Parcelable {
        public boolean showLoginUi = false;

        public LoginDataWithUI(Parcel in) {
            super(in);
            // Any non-zero int reads as true; writeToParcel writes 1 or 0.
            showLoginUi = in.readInt() == 0 ? false : true;
        }

        public LoginDataWithUI(String payload, LoginScene loginType, boolean showLoginUi, MpayLoginCallback callback) {
            super(payload, loginType, callback);
            this.showLoginUi = showLoginUi;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            parcel.writeInt(showLoginUi ? 1 : 0);
        }

        public static final Creator<LoginDataWithUI> CREATOR = new Creator<LoginDataWithUI>() {
            @Override
            public LoginDataWithUI createFromParcel(Parcel in) {
                return new LoginDataWithUI(in);
            }

            @Override
            public LoginDataWithUI[] newArray(int size) {
                return new LoginDataWithUI[size];
            }
        };
    }

    public static class WebData extends LoginData implements Parcelable {
        /**
         * Page address and optional extra string, written after all LoginData fields.
         */
        public String pageUrl;
        public String extraData;

        public WebData(Parcel in) {
            super(in);
            pageUrl = in.readString();
            extraData = in.readString();
        }

        public WebData(String payload, LoginScene loginType, String pageUrl, String extraData, MpayLoginCallback callback) {
            this(payload, null, loginType, pageUrl, extraData, callback);
        }

        /**
         * Short form for a dynamic web page: scene DYNAMIC_WEB, no tag, no extra data and no login
         * callback, so callbackId is -1.
         */
        public WebData(String payload, String pageUrl) {
            super(payload, LoginScene.DYNAMIC_WEB, null);
            this.pageUrl = pageUrl;
            this.extraData = null;
        }

        public WebData(String payload, String tag, LoginScene loginType, String pageUrl, String extraData, MpayLoginCallback callback) {
            super(payload, tag, loginType, callback);
            this.pageUrl = pageUrl;
            this.extraData = extraData;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            parcel.writeString(pageUrl);
            parcel.writeString(extraData);
        }

        public static final Creator<WebData> CREATOR = new Creator<WebData>() {
            @Override
            public WebData createFromParcel(Parcel in) {
                return new WebData(in);
            }

            @Override
            public WebData[] newArray(int size) {
                return new WebData[size];
            }
        };
    }

    public static class PaymentWebData extends BaseData implements Parcelable {
        public String extra;
        private final int callbackId;

        /**
         * Reads payload, extra, then callbackId, matching writeToParcel below.
         */
        public PaymentWebData(Parcel in) {
            super(in);
            extra = in.readString();
            callbackId = in.readInt();
        }

        public PaymentWebData(String payload, String extra, PaymentCallback callback) {
            super(payload);
            this.extra = extra;

            callbackId = registerCallback(callback);
        }

        private int registerCallback(PaymentCallback callback) {
            if (callback != null) {
                paymentCallbacks.put(callback.hashCode(), callback);
                return callback.hashCode();
            }

            return -1;
        }

        /**
         * Lookup with get, so the entry stays in paymentCallbacks after it is read.
         */
        public PaymentCallback getCallback() {
            if (paymentCallbacks != null) {
                return paymentCallbacks.get(callbackId);
            }

            return null;
        }


        public static final Creator<PaymentWebData> CREATOR = new Creator<PaymentWebData>() {
            @Override
            public PaymentWebData createFromParcel(Parcel in) {
                return new PaymentWebData(in);
            }

            @Override
            public PaymentWebData[] newArray(int size) {
                return new PaymentWebData[size];
            }
        };

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            parcel.writeString(extra);
            parcel.writeInt(callbackId);
        }
    }

    public static class FeedbackData extends BaseData implements Parcelable {
        private final int callbackId;

        public FeedbackData(Parcel in) {
            super(in);
            callbackId = in.readInt();
        }

        public FeedbackData(String payload, FeedbackCallback callback) {
            super(payload);

            callbackId = registerCallback(callback);
        }

        private int registerCallback(FeedbackCallback callback) {
            if (callback != null) {
                feedbackCallbacks.put(callback.hashCode(), callback);
                return callback.hashCode();
            }

            return -1;
        }

        /**
         * Reads without removing, like LoginData's getCallback.
         */
        public FeedbackCallback getCallback() {
            if (feedbackCallbacks != null) {
                return feedbackCallbacks.get(callbackId);
            }

            return null;
        }


        public static final Creator<FeedbackData> CREATOR = new Creator<FeedbackData>() {
            @Override
            public FeedbackData createFromParcel(Parcel in) {
                return new FeedbackData(in);
            }

            @Override
            public FeedbackData[] newArray(int size) {
                return new FeedbackData[size];
            }
        };

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            parcel.writeInt(callbackId);
        }
    }

    public static class VerifyWebData extends WebData implements Parcelable {
        /**
         * Separate registry for verify callbacks, kept apart from LoginData's id, which the short
         * WebData constructor leaves at -1.
         */
        private static HashMap<Integer, VerifyCallback> callbacks = new HashMap<>();

        private final int callbackId2;

        public VerifyWebData(String payload, String pageUrl, VerifyCallback callback) {
            super(payload, pageUrl);
            callbackId2 = registerCallback(callback);
        }

        private int registerCallback(VerifyCallback callback) {
            if (callback != null) {
                callbacks.put(callback.hashCode(), callback);
                return callback.hashCode();
            }

            return -1;
        }

        /**
         * One-shot like ApiLoginData: the callback is removed as it is returned.
         */
        VerifyCallback getCallback2() {
            if (callbacks != null) {
                return callbacks.remove(callbackId2);
            }

            return null;
        }

        /**
         * Reads callbackId2 last, after every WebData field, as writeToParcel writes it.
         */
        public VerifyWebData(Parcel in) {
            super(in);
            callbackId2 = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            parcel.writeInt(callbackId2);
        }

        public static final Creator<VerifyWebData> CREATOR = new Creator<VerifyWebData>() {
            @Override
            public VerifyWebData createFromParcel(Parcel in) {
                return new VerifyWebData(in);
            }

            @Override
            public VerifyWebData[] newArray(int size) {
                return new VerifyWebData[size];
            }
        };
    }
}
