/*
 * Checks Storekit's messages to the game against the setups StorekitExample provides. Each test
 * builds its Play side with installGooglePlay, or leaves it out, then starts the game and asserts
 * on the messages logged under the Unity tag.
 */
package com.belbeza.android;

import static com.belbeza.android.StorekitExample.GEM;
import static com.belbeza.android.StorekitExample.VIP;
import static com.belbeza.android.StorekitExample.answerPurchase;
import static com.belbeza.android.StorekitExample.gameMessages;
import static com.belbeza.android.StorekitExample.installGooglePlay;
import static com.belbeza.android.StorekitExample.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorekitTest {

    /**
     * Every game message starts with this prefix and carries its event name first.
     */
    private static final String EVENT = "NativeStorekit.NativeEvent {\"Event\":\"";

    /**
     * Throws IndexOutOfBoundsException when nothing was logged.
     */
    private static String lastMessage() {
        List<String> messages = gameMessages();
        return messages.get(messages.size() - 1);
    }

    @Test
    public void initializeListsItemsAndSubscriptions() {
        installGooglePlay(GEM, VIP);
        // Initialization is expected to send exactly two messages.
        startGame();
        List<String> messages = gameMessages();
        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith(EVENT + "OnProductsRetrieved"));
        // Gem, an "inapp" product, is expected as Type 0; vip, a "subs" product, as Type 2.
        assertTrue(messages.get(0), messages.get(0).contains("\"ProductId\":\"gem\",\"Title\":\"Gem\",\"Description\":\"One gem\",\"Currency\":\"USD\",\"Price\":\"$0.99\",\"Type\":\"0\""));
        assertTrue(messages.get(0), messages.get(0).contains("\"ProductId\":\"vip\",\"Title\":\"VIP\",\"Description\":\"A month\",\"Currency\":\"USD\",\"Price\":\"$4.99\",\"Type\":\"2\""));
        assertEquals(EVENT + "OnInitializeSuccess\"}", messages.get(1));
    }

    @Test
    public void initializeWithoutBillingServiceFails() {
        // With no Play service installed, the expected result is OnInitializeFail with reason 0.
        startGame();
        assertTrue(lastMessage(), lastMessage().startsWith(EVENT + "OnInitializeFail"));
        assertTrue(lastMessage(), lastMessage().contains("\"PurchaseFailureReason\":\"0\""));
    }

    @Test
    public void purchaseOfUnlistedProductFails() {
        installGooglePlay(GEM);
        // vip isn't in this catalogue, so reason 2 is expected right after purchaseProduct, with
        // no answerPurchase.
        startGame().purchaseProduct("vip", 1);
        assertTrue(lastMessage(), lastMessage().startsWith(EVENT + "OnPurchaseFail"));
        assertTrue(lastMessage(), lastMessage().contains("\"PurchaseFailureReason\":\"2\""));
    }

    @Test
    public void cancelledOrUnverifiedPurchaseFails() {
        installGooglePlay(GEM, VIP);
        Storekit storekit = startGame();
        storekit.purchaseProduct("gem", 1);
        // Play cancels with response code 1, which the test expects to reach the game as reason 4.
        Activity activity = answerPurchase(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertTrue(lastMessage(), lastMessage().contains("\"PurchaseFailureReason\":\"4\""));
        // StorekitActivity is expected to finish after the failed answer.
        assertTrue(activity.isFinishing());

        storekit.purchaseProduct("vip", 1);
        answerPurchase(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"vip\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "bm90IHNpZ25lZA=="));
        assertTrue(lastMessage(), lastMessage().startsWith(EVENT + "OnPurchaseFail"));
        assertTrue(lastMessage(), lastMessage().contains("\"PurchaseFailureReason\":\"3\""));
    }

    @Test
    public void ownedItemIsConsumedAtInitialize() {
        // gem is already owned when the game starts.
        installGooglePlay(GEM, VIP).markOwned("gem");
        startGame();
        List<String> messages = gameMessages();
        // Three messages are expected; the middle one isn't checked.
        assertEquals(3, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith(EVENT + "OnPurchaseSuccess"));
        // The purchase data JSON is nested as a string inside the message JSON, so its quotes
        // arrive escaped.
        assertTrue(messages.get(0), messages.get(0).contains("\\\"productId\\\":\\\"gem\\\""));
        // An owned purchase found at initialization is expected to carry the signature "unsigned".
        assertTrue(messages.get(0), messages.get(0).contains("\"signature\":\"unsigned\""));
        assertEquals(EVENT + "OnInitializeSuccess\"}", messages.get(2));
    }
}
