/*
 * Stand-in for the network of a phone: the Branch deep-link service can't be had here, so before each
 * run (a Robolectric plug-in, listed in src/test/resources/META-INF/services) its API and CDN addresses
 * point at a loopback port where nothing listens, and its requests fail at once, as offline.
 */
package stubs.android;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import io.branch.referral.Branch;

public class OfflineServices implements TestEnvironmentLifecyclePlugin {
    private static final String NOWHERE = "http://127.0.0.1:9/";

    @Override
    public void onSetupApplicationState() {
        Branch.setAPIUrl(NOWHERE);
        Branch.setCDNBaseUrl(NOWHERE);
    }
}
