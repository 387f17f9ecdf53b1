// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient.
// connect() reports onConnected to the callbacks from the main looper, as the real client does
// asynchronously. disconnect() runs the clean-up registered by the APIs (the stand-in fused
// location API removes its updates this way).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        // Never called back: the stand-in always connects.
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mCallbacks);
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<Runnable> mDisconnectActions = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mState = DISCONNECTED;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        mContext = context;
        mCallbacks = new ArrayList<>(callbacks);
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        if (mState != DISCONNECTED) {
            return;
        }
        mState = CONNECTING;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A disconnect() before this runs cancels the connection.
                if (mState != CONNECTING) {
                    return;
                }
                mState = CONNECTED;
                for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mState = DISCONNECTED;
        List<Runnable> actions = new ArrayList<>(mDisconnectActions);
        mDisconnectActions.clear();
        for (Runnable action : actions) {
            action.run();
        }
    }

    public boolean isConnected() {
        return mState == CONNECTED;
    }

    public boolean isConnecting() {
        return mState == CONNECTING;
    }

    /**
     * Not part of the real client: lets the stand-in APIs undo their work on disconnect().
     */
    public void addDisconnectAction(Runnable action) {
        mDisconnectActions.add(action);
    }
}
