package com.evdazo.blocmanagernetsms;

import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Stand-in for the phone's radio under SmsManager: Robolectric has no SMS service, which the
 * framework asks for the subscription before it splits a text. Everything else stays Robolectric's
 * ShadowSmsManager, which records what is sent.
 */
@Implements(SmsManager.class)
public class ShadowRadio extends ShadowSmsManager {
    @Implementation
    protected int getSubscriptionId() {
        return SubscriptionManager.DEFAULT_SUBSCRIPTION_ID;
    }
}
