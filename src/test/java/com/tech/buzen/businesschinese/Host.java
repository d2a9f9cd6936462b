package com.tech.buzen.businesschinese;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests and the start: the stand-in content server from stubs/ at the
 * address of bv.domGet (started when nothing answers there, stopped when the JVM ends), media info
 * for Robolectric's MediaPlayer, and waiting on the main looper while background work finishes.
 */
class Host {

    static void server() throws Exception {
        if (listening()) return;
        Process server = new ProcessBuilder("java", "stubs/server/ContentServer.java")
                .redirectErrorStream(true).redirectOutput(new File("target/content-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 600 && !listening(); i++) Thread.sleep(100);
    }

    static boolean listening() {
        try {
            URL url = new URL(new BusinessVariables().domGet);
            try (Socket ignored = new Socket(url.getHost(), url.getPort())) {
                return true;
            }
        } catch (IOException e) {
            return false;
        }
    }

    static void media() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(25);
        }
    }
}
