/*
 * Stand-in for the Huawei AppGallery install-referrer library (not served by any registry here),
 * which the Branch SDK names as an optional store. Only this listener type is given: Branch's
 * AppGallery class implements it, and the JVM (unlike ART) must load it to verify that class when
 * Branch reads its timestamps. Without InstallReferrerClient, Branch sees no AppGallery library and
 * never asks it for a referrer, as on a phone without AppGallery.
 */
package com.huawei.hms.ads.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
