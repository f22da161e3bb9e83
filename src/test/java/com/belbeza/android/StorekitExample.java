/*
 * Example, not a test: the game's part and Google Play's part of a Storekit purchase, run by
 * Robolectric, printing every message that the game receives.
 *   mvn -B -q test -Dtest=StorekitExample
 */
package com.belbeza.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.GooglePlayBillingStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorekitExample {

    /**
     * Play's SKU details JSON as SkuDetails reads it: type "inapp" gives a one-time item and
     * "subs" a subscription.
     */
    static final String GEM = "{\"productId\":\"gem\",\"type\":\"inapp\",\"title\":\"Gem\",\"description\":\"One gem\",\"price\":\"$0.99\",\"price_currency_code\":\"USD\"}";
    static final String VIP = "{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"VIP\",\"description\":\"A month\",\"price\":\"$4.99\",\"price_currency_code\":\"USD\"}";

    /** Google Play's part: its billing stand-in, bound through Play's intent. */
    static GooglePlayBillingStandIn installGooglePlay(String... catalogue) {
        Application app = RuntimeEnvironment.getApplication();
        // The same action and package as BillingManager's bind intent, so its lookup and its bind
        // both reach what is installed here.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(play);
        // The component and its filter let queryIntentServices find a service, which
        // isIabServiceAvailable requires.
        shadowOf(app.getPackageManager()).addIntentFilterForService(play, new IntentFilter(bind.getAction()));
        GooglePlayBillingStandIn standIn = new GooglePlayBillingStandIn(app, catalogue);
        // A bindService with this intent then connects to GooglePlayBillingStandIn as the binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, play, standIn);
        return standIn;
    }

    /** The game's part: its activity, then Storekit initialized with two products. */
    static Storekit startGame() {
        // answerPurchase later finds StorekitActivity among the activities started from this one.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Storekit storekit = new Storekit();
        // The products are passed as comma-separated ids.
        storekit.initialize("gem,vip", "the app's key from the Play console", "UnityContext");
        // Runs what was posted to the main looper, such as the service connection, so the messages
        // that follow from it are logged before this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return storekit;
    }

    /** Opens StorekitActivity as purchaseProduct asked, and hands it Play's answer. */
    static StorekitActivity answerPurchase(int resultCode, Intent data) {
        // The intent that purchaseProduct started is built into a running StorekitActivity.
        StorekitActivity activity = Robolectric.buildActivity(StorekitActivity.class, shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup().get();
        // The request code is read back from the activity's last intent sender request, so it
        // matches the one the activity used.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, data);
        return activity;
    }

    static List<String> gameMessages() {
        // Messages are read in logged order from the tag "Unity".
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            messages.add(item.msg);
        return messages;
    }

    @Test
    public void run() {
        // Both products are listed, so initialization can find each of them.
        installGooglePlay(GEM, VIP);
        Storekit storekit = startGame();
        // The activity this starts is then picked up by answerPurchase.
        storekit.purchaseProduct("gem", 1);
        // Play's purchase screen is not rebuilt: it answers unpaid.
        answerPurchase(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        for (String message : gameMessages())
            System.out.println(message);
    }
}
