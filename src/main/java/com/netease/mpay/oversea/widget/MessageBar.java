/*
 * Shows short text messages one at a time in a bar laid over an activity's content view.
 * getInstance keeps one soft-referenced bar per activity hash code, and the constructor inflates
 * the bar into android.R.id.content. show() displays a message at once or queues it while another
 * is visible. Each message fades in, a handler starts the fade-out after its duration, and the end
 * of the fade-out shows the next queued message or hides the bar. The showing flag and
 * messageQueue are shared by show() and that animation listener.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.netease.mpay.oversea.R;

import java.lang.ref.SoftReference;
import java.util.LinkedList;

public class MessageBar {

    /**
     * Soft references let the garbage collector clear an entry, after which getInstance builds a
     * new bar for that activity.
     */
    private static SparseArray<SoftReference<MessageBar>> instances = new SparseArray<SoftReference<MessageBar>>();
    private View barView;

    private Handler handler;
    private boolean showing;
    private Message currentMessage;

    private TextView textView;
    private LinkedList<Message> messageQueue = new LinkedList<Message>();

    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;

    /**
     * Posted by displayMessage with the message's duration; the fade-out it starts is what moves
     * the queue on.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            barView.startAnimation(fadeOutAnimation);
        }
    };

    /**
     * Builds a new bar when the cached one was cleared or its construction left barView null, and
     * replaces the map entry. The method is synchronized because all callers share the static map.
     */
    public static synchronized MessageBar getInstance(Activity activity) {
        SoftReference<MessageBar> instanceRef = instances.get(activity.hashCode());
        MessageBar instance = null;
        if (null != instanceRef) {
            instance = instanceRef.get();
        }
        if (null == instance || null == instance.barView) {
            instance = new MessageBar(activity);
            instances.put(activity.hashCode(), new SoftReference<MessageBar>(instance));
        }
        return instance;
    }

    /**
     * Inflates without attaching, then adds the view sized to the content view's current width and
     * height. Any failure is swallowed and leaves barView null, so show() does nothing and
     * getInstance retries on its next call.
     */
    private MessageBar(Activity activity) {
        ViewGroup sys_decor = (ViewGroup) activity.findViewById(android.R.id.content);
        LayoutInflater inflater = LayoutInflater.from(activity);

        if (null == inflater) {
            return;
        }

        try {
            View contentView = inflater.inflate(
                    R.layout.netease_mpay_oversea__widget_message_bar,
                    sys_decor,
                    false);

            if (null == contentView) {
                return;
            }

            sys_decor.addView(
                    contentView,
                    new ViewGroup.LayoutParams(
                            sys_decor.getWidth(),
                            sys_decor.getHeight()
                    ));
            setupViews(contentView);
        } catch (Exception e) {
        }
    }

    /**
     * Only the fade-out has a listener, so the queue moves on when the fade-out ends, not when the
     * fade-in does.
     */
    private void setupViews(View contentView) {
        if (null == contentView) {
            return;
        }

        if (null == barView) {
            barView = contentView.findViewById(R.id.netease_mpay_oversea__widget_alerter_window);
        }
        barView.setVisibility(View.GONE);
        textView = (TextView) contentView.findViewById(R.id.netease_mpay_oversea__widget_alert_window_text);

        fadeInAnimation = new AlphaAnimation(0f, 1f);
        fadeOutAnimation = new AlphaAnimation(1f, 0f);
        fadeOutAnimation.setDuration(600);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A queued message is shown without hiding the bar; with none left, the state is
                // cleared so the next show() displays at once.
                Message nextMessage = messageQueue.poll();
                if (null != nextMessage) {
                    showMessage(nextMessage);
                } else {
                    currentMessage = null;
                    barView.setVisibility(View.GONE);
                    showing = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        handler = new Handler();
    }

    private void showMessage(Message message) {
        displayMessage(message, false);
    }

    /**
     * showMessage passes false, so the fade-in lasts 600 ms. The hide timer counts from the start
     * of the fade-in: with the 2000 ms duration, the fade-out starts at 2000 ms and ends near 2600
     * ms, when the next message appears.
     */
    private void displayMessage(Message message, boolean skipAnimation) {
        showing = true;
        barView.setVisibility(View.VISIBLE);
        currentMessage = message;
        textView.setText(message.text);
        // The detail text is not displayed; it only switches the alignment from centered to left.
        if (null != message.detail) {
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        } else {
            textView.setGravity(Gravity.CENTER);
        }

        fadeInAnimation.setDuration(skipAnimation ? 0 : 600);
        barView.startAnimation(fadeInAnimation);
        handler.postDelayed(hideRunnable, message.duration);
    }

    public void show(String text) {
        show(text, null);
    }

    public void show(String text, String detail) {
        show(text, detail, 0);
    }

    public void show(String text, String detail, int flags) {
        show(text, detail, flags, null);
    }

    /**
     * Duration is fixed at 2000 ms, and flags and listener are stored unchanged, the listener as
     * the message's icon. Nothing happens when the bar could not be built.
     */
    public void show(String text, String detail, int flags, Parcelable listener) {
            if (null == barView) {
                return;
            }

            // Every call resets the bar to centered with no top margin.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) barView.getLayoutParams();
            lp.topMargin = 0;
            lp.gravity = Gravity.CENTER;
            barView.setLayoutParams(lp);

            final MessageBar.Message message = new MessageBar.Message(
                    text,
                    2000,
                    detail,
                    flags,
                    listener
            );

            // While a message is up, new ones wait in arrival order; none are dropped or merged,
            // so duplicates each show in turn.
            if (showing) {
                messageQueue.add(message);
            } else {
                showMessage(message);
            }
    }

    /**
     * The Parcel constructor reads text, detail, flags, icon and duration in the order
     * writeToParcel writes them, so both must change together.
     */
    private static class Message implements Parcelable {
        final String text;
        final String detail;
        final int flags;
        final Parcelable icon;
        int duration = 2000;

        public static final Creator<Message> CREATOR = new Creator<Message>() {
            @Override
            public Message createFromParcel(Parcel in) {
                return new Message(in);
            }

            @Override
            public Message[] newArray(int size) {
                return new Message[size];
            }
        };

        public Message(Parcel in) {
            text = in.readString();
            detail = in.readString();
            flags = in.readInt();
            icon = in.readParcelable(getClass().getClassLoader());
            duration = in.readInt();
        }

        public Message(String text, int duration, String detail, int flags, Parcelable icon) {
            this.text = text;
            this.detail = detail;
            this.flags = flags;
            this.icon = icon;
            this.duration = duration;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeString(detail);
            // The parameter named flags hides the field, so this.flags is needed to write the
            // message's own flags.
            dest.writeInt(this.flags);
            dest.writeParcelable(icon, 0);
            dest.writeInt(duration);
        }
    }
}
