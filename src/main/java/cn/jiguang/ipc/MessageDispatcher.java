package cn.jiguang.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import cn.jiguang.identity.IdentityStore;
import cn.jiguang.log.Logger;
import cn.jiguang.util.ContextHolder;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Messages between the processes of this app, sent as broadcasts kept inside the package.
 */
public final class MessageDispatcher {

    private static final String TAG = "MessageDispatcher";
    private static final String ACTION_PREFIX = "cn.jiguang.ipc.";
    /**
     * The identity snapshot the owner process sends (IdentityStore's sync action).
     */
    private static final String ACTION_IDENTITY = ACTION_PREFIX + "identitySync";
    private static final String ACTION_SYNC_REQUEST = ACTION_PREFIX + "syncRequest";

    /**
     * Volatile so that the double-checked lock in getInstance never hands out a half-built
     * instance.
     */
    private static volatile MessageDispatcher instance;

    private final AtomicBoolean registered = new AtomicBoolean();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onReceive runs on the main thread, so the identity work below holds that thread.
            String action = intent.getAction();
            Logger.debug(TAG, "received " + action);
            if (ACTION_IDENTITY.equals(action)) {
                IdentityStore.applySync(context, intent.getExtras());
            } else if (ACTION_SYNC_REQUEST.equals(action)) {
                IdentityStore.refresh(context);
            }
        }
    };

    private MessageDispatcher() {
    }

    public static MessageDispatcher getInstance() {
        if (instance == null) {
            synchronized (MessageDispatcher.class) {
                if (instance == null) {
                    instance = new MessageDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the receiver once per process (app-private: broadcasts of this app only).
     */
    public void register(Context ctx) {
        // The flag is set before registering, so concurrent callers register only once.
        if (!registered.compareAndSet(false, true)) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_IDENTITY);
        filter.addAction(ACTION_SYNC_REQUEST);
        // The application context keeps the receiver registered beyond any component that called
        // this.
        Context app = ctx.getApplicationContext();
        // Android 13 added the export flag; "not exported" lets only this app's own broadcasts
        // arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Versions before Android 13 take no flag.
            app.registerReceiver(receiver, filter);
        }
        Logger.debug(TAG, "receiver registered");
    }

    /**
     * Sends a message to every process of this app.
     */
    public void sendMessage(String action, Bundle extras) {
        Context ctx = ContextHolder.getContext();
        // The prefix is added here, so callers pass only the suffix, as requestSync does.
        Intent intent = new Intent(ACTION_PREFIX + action);
        // The package target keeps the broadcast within this app, reaching every process of it.
        intent.setPackage(ctx.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Delivery is asynchronous, and the sending process receives the broadcast too if it has
        // registered.
        ctx.sendBroadcast(intent);
    }

    /**
     * Asks the owner process to send its identity again.
     */
    public void requestSync() {
        sendMessage("syncRequest", null);
    }
}
