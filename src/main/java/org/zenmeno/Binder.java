package org.zenmeno;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import org.zenmeno.download.DownloadManager;
import org.zenmeno.frame.Frame;

/**
 * Settings, Frame and DownloadManager are each one object for the whole program.
 */
public class Binder extends AbstractModule {

    @Override
    protected void configure() {
        bind(Settings.class).in(Singleton.class);
        bind(DownloadManager.class).in(Singleton.class);
    }

    /**
     * Frame's constructor has no @Inject, so it is built here.
     */
    @Provides
    @Singleton
    Frame provideFrame(Settings settings) {
        return new Frame(settings);
    }

}
