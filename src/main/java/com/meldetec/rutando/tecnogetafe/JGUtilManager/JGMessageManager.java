/*
 * Queues messages and shows at most one at a time on the current activity as a plain dialog, a
 * confirm dialog or a toast through JGTextManager. enqueue adds to the queue, and showNext pops
 * the head only while a message can be shown, the manager is not suspended and nothing is on
 * screen. showCurrent asks the callback to turn the message data into display parameters. Button
 * clicks or a toast timer free the display and schedule the next message. saveState and
 * restoreState carry the pending queue and the current message across a Bundle, and nothing is
 * displayed until a callback is set.
 */
package com.meldetec.rutando.tecnogetafe.JGUtilManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.meldetec.library.extensions.JGTextManager;

import java.util.ArrayDeque;

public class JGMessageManager  {
    /**
     * Pairs a caller-defined type with a Bundle. The int written before the bundle lets a null
     * bundle round-trip as null.
     */
    private static class Message implements Parcelable {
        int type;
        Bundle data;

        public Message(int type, Bundle data) {
            this.type = type;
            this.data = data;
        }

        public Message(Parcel in) {
            type = in.readInt();

            // Reads the presence flag written by writeToParcel; the bundle is read only when it
            // was non-null.
            if (in.readInt() != 0) {
                data = in.readBundle(getClass().getClassLoader());
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(type);
            dest.writeInt(data != null ? 1 : 0);

            if (data != null) {
                dest.writeBundle(data);
            }
        }

        public static final Creator<Message> CREATOR = new Creator<Message>() {
            @Override
            public Message createFromParcel(Parcel source) {
                return new Message(source);
            }

            @Override
            public Message[] newArray(int size) {
                return new Message[size];
            }
        };
    }

    public interface MessageCallback {
        /**
         * Returns a Bundle with the keys messageType, messageId, messageArgs and messageDuration
         * that showCurrent reads. Returning null drops the message.
         */
        Bundle buildMessage(Bundle data, int type);
        /**
         * confirmed is true from the confirm button and false from the cancel listener. data is
         * the message's original Bundle.
         */
        void onMessageAction(boolean confirmed, Bundle data);
    }

    private Handler handler;
    private Activity activity;
    private boolean suspended, visible;
    private MessageCallback callback;
    private final ArrayDeque<Message> queue;
    private Message current;
    /**
     * Set to 1 while a message is displayed and 0 when free. Because showNext pops only at 0,
     * messages never overlap.
     */
    private int displayState;

    public JGMessageManager() {
        this.handler = new Handler(Looper.getMainLooper());
        this.activity = null;
        this.suspended = false;
        this.visible = false;
        this.displayState = 0;
        // The queue also serves as the lock for enqueue and showNext. Java monitors are reentrant,
        // so showNext may be called while enqueue holds it.
        this.queue = new ArrayDeque();
        this.current = null;
        this.callback = null;
    }

    private void showNext() {
        synchronized (queue) {
            // If any condition fails, the message stays queued until enqueue, setActivity,
            // setSuspended or setVisible calls showNext again.
            if (canShowMessage() && !isSuspended() && displayState == 0 && queue.size() > 0) {
                current = queue.pop();
                showCurrent();
            }
        }
    }

    private DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            displayState = 0;

            // The 4000 ms pause before the next message is scheduled only when both callback and
            // current are set.
            if (callback != null && current != null) {
                callback.onMessageAction(true, current.data);
                current = null;

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNext();
                    }
                }, 4000);
            }
        }
    };

    /**
     * Also passed as the dismiss listener of plain dialogs, so closing one reports confirmed
     * false.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            displayState = 0;

            if (callback != null && current != null) {
                callback.onMessageAction(false, current.data);
                current = null;

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNext();
                    }
                }, 4000);
            }
        }
    };

    private void showCurrent() {
        // Toast length flag (0 short, 1 long)
        int toastLength = Toast.LENGTH_LONG;

        if (current != null && callback != null) {
            Bundle params = callback.buildMessage(current.data, current.type);

            if(params != null) {
                displayState = 1;
                // When messageArgs is present, each branch uses the Tokens variant, which receives
                // the string array.
                String args[] = params.getStringArray("messageArgs");

                // 0 is a plain dialog, 1 a confirm dialog and 2 a toast.
                switch (params.getInt("messageType", 0)) {
                    case 0:
                        if (args != null) {
                            JGTextManager.getInstance().showDialogTokens(params.getString("messageId", ""), cancelListener, activity, args);
                        } else {
                            JGTextManager.getInstance().showDialog(params.getString("messageId", ""), cancelListener, activity);
                        }
                        break;

                    case 1:
                        if (args != null) {
                            JGTextManager.getInstance().showConfirmTokens(params.getString("messageId", ""), confirmListener, cancelListener, activity, args);
                        } else {
                            JGTextManager.getInstance().showConfirm(params.getString("messageId", ""), confirmListener, cancelListener, activity);
                        }
                        break;

                    case 2:
                        // A missing or 1000 ms duration gives a short toast. For example, 1500
                        // gives a long toast and a 3500 ms wait.
                        if (params.getInt("messageDuration", 1000) <= 1000) {
                            toastLength = Toast.LENGTH_SHORT;
                        }

                        if (args != null) {
                            JGTextManager.getInstance().showToastTokens(params.getString("messageId", ""), activity, toastLength, args);
                        } else {
                            JGTextManager.getInstance().showToast(params.getString("messageId", ""), activity, toastLength);
                        }
                        // The next message waits until the toast is gone (2 s short, 3.5 s long).
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                displayState = 0;
                                current = null;
                                showNext();
                            }
                        }, toastLength == Toast.LENGTH_SHORT ? 2000 : 3500);
                        break;
                }
            } else {
                // A null result from buildMessage discards this message and immediately tries the
                // next one.
                current = null;
                showNext();
            }
        }
    }

    public void enqueue(int type, Bundle data) {
        synchronized (queue) {
            queue.add(new Message(type, data));
            showNext();
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        showNext();
    }

    public void saveState(Bundle state) {
        // Copies the pending queue in order; current may be null and is stored as such.
        Message msgs[] = new Message[queue.size()];
        queue.toArray(msgs);
        state.putParcelableArray("messages", msgs);
        state.putParcelable("currentMessage", current);
    }

    public void setCallback(MessageCallback callback) {
        this.callback = callback;
    }

    public void setSuspended(boolean suspended) {
        // showNext runs only on an actual change, so repeating the same value does nothing.
        if(this.suspended != suspended) {
            this.suspended = suspended;
            showNext();
        }
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void restoreState(Bundle state) {
        Parcelable msgs[] = state.getParcelableArray("messages");

        if (msgs != null) {
            for (Parcelable m: msgs) {
                // Saved messages are appended after any already queued.
                queue.add((Message) m);
            }
        }

        current = state.getParcelable("currentMessage");
        // Shows the restored current message directly through showCurrent. That path skips the
        // visibility and suspension checks that showNext applies, and it does nothing when current
        // or callback is null.
        showCurrent();
    }

    public void setVisible(boolean visible) {
        if(this.visible != visible) {
            this.visible = visible;
            showNext();
        }
    }

    public boolean canShowMessage() {
        // Both a visible state and an attached activity are required; setActivity with null blocks
        // display.
        return this.visible && this.activity != null;
    }
}
