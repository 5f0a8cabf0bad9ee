/*
 * Handles intents carrying the POWER_USAGE_SUMMARY action, which the battery notification's action
 * sends: it connects to the Wearable API, sends a "/battery" message with no payload to the first
 * connected node, and plays a ConfirmationActivity animation for the outcome. As an IntentService
 * it runs each intent on a worker thread, so the blocking connect and await calls stay off the
 * main thread. The single GoogleApiClient is built in onCreate, then connected and disconnected
 * within each handled intent.
 */
package com.ixrazo.notifier;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.activity.ConfirmationActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class HandlerService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Built once per service instance; every recognized intent connects it and disconnects it
     * before returning.
     */
    private GoogleApiClient apiClient;

    public HandlerService() {
        super(HandlerService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is logged and ignored without touching the client.
        if ("android.intent.action.POWER_USAGE_SUMMARY".equals(intent.getAction())) {
            // Waits at most 100 ms; the result is judged by isConnected, so a timeout takes the
            // failure branch.
            apiClient.blockingConnect(100L, TimeUnit.MILLISECONDS);
            if (apiClient.isConnected()) {
                List<Node> nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await().getNodes();
                // With no connected node nothing is sent and no confirmation is shown, though the
                // client is still disconnected.
                if (nodes != null && nodes.size() > 0) {
                    String nodeId = nodes.get(0).getId();

                    // Sends to the first listed node only, on the same path HomeListenerService
                    // listens for.
                    MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(apiClient, nodeId, "/battery", null).await();
                    if (result.getStatus().isSuccess()) {
                        // "silent" defaults to false, so callers that omit it get an animation.
                        if (!intent.getBooleanExtra("silent", false)) {
                            showConfirmation(ConfirmationActivity.OPEN_ON_PHONE_ANIMATION, null);
                        }
                    } else {
                        Log.e("ApexNotifier", "ERROR: failed to send Message: " + result.getStatus());

                        if (!intent.getBooleanExtra("silent", false)) {
                            showConfirmation(ConfirmationActivity.FAILURE_ANIMATION, getString(R.string.action_unsuccessful));
                        }
                    }
                }
            } else {
                Log.e("ApexNotifier", "Failed to connect to Google Play Services");
                if (!intent.getBooleanExtra("silent", false)) {
                    showConfirmation(ConfirmationActivity.FAILURE_ANIMATION, getString(R.string.action_unsuccessful));
                }
            }

            apiClient.disconnect();
        } else {
            Log.e("ApexNotifier", "Unrecognized action: " + intent.getAction());
        }
    }

    private void showConfirmation(int animationType, String message) {
        // NEW_TASK is required because a Service has no task to launch into; CLEAR_TASK empties
        // that task first. A null message, as on success, shows the animation without text.
        Intent intent = new Intent(this, ConfirmationActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, animationType)
                .putExtra(ConfirmationActivity.EXTRA_MESSAGE, message);
        startActivity(intent);
    }

    /**
     * The client is driven by blockingConnect and isConnected, so these callbacks take no action.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
