/*
 * Registering and sending both pass the action through appendPackageIdToActionName. While the
 * package id is available, a receiver registered here listens only for the qualified name, so a
 * broadcast sent elsewhere with the bare action does not reach it. A null context, receiver or
 * intent makes every call a no-op.
 */
package com.brivitra.patientengagement.core.utilities.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * In-app broadcasts: sent to the app's own package only, received only from it. Every action is
 * qualified with the app's package id on the way in and out, so a sender and a receiver match
 * whichever form of the action they use.
 */
public final class BroadcastManager {
    private BroadcastManager() {
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, String action) {
        if (context == null || receiver == null) {
            return;
        }
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver.
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(BroadcastUtilKt.appendPackageIdToActionName(action)),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // The receiver was not registered (or was already unregistered).
        }
    }

    public static void sendBroadcast(Context context, String action) {
        // The overload below qualifies the bare action.
        sendBroadcast(context, new Intent(action));
    }

    public static void sendBroadcast(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        // Works on a copy, so the caller's intent keeps its original action and gets no package
        // set on it.
        Intent qualified = new Intent(intent);
        qualified.setAction(BroadcastUtilKt.appendPackageIdToActionName(intent.getAction()));
        // Setting the package limits delivery to receivers inside this app.
        qualified.setPackage(context.getPackageName());
        context.sendBroadcast(qualified);
    }
}
