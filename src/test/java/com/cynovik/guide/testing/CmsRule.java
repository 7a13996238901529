package com.cynovik.guide.testing;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.rules.ExternalResource;

import java.io.File;

import stubs.android.AndroidHost;
import stubs.cms.CmsServer;

/**
 * Starts the CMS stand-in on loopback and points the app's server setting at it (GuideApp reads
 * the cms.server property). Use it as a @ClassRule; call {@link #bind()} in @Before so the app's
 * bound download service is connected the way the system would.
 */
public class CmsRule extends ExternalResource {
    private CmsServer mServer;

    @Override
    protected void before() throws Throwable {
        mServer = CmsServer.start(new File(System.getProperty("content.dir", "stubs/content")));
        System.setProperty("cms.server", mServer.baseUrl());
    }

    @Override
    protected void after() {
        System.clearProperty("cms.server");
        mServer.stop();
    }

    public String baseUrl() {
        return mServer.baseUrl();
    }

    public CmsServer server() {
        return mServer;
    }

    public static Application bind() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.bindServices(app);
        return app;
    }
}
