/*
 * Robolectric tests of the version check: the private check helper serves one fixed body from a
 * local HTTP server, points appState.server at it, runs a fresh ConfigFetcher and returns the
 * alert dialog it raised, or null when none appears.
 */
package com.calnerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.calnerel.entity.ServerEntity;
import com.minyue.minnanyu100.R;
import com.sun.net.httpserver.HttpServer;

import common.ext.app.ConfigFetcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The version check against the server's config. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest extends Host {

    /** Fetches the version config again from a server on this machine that answers with json. */
    private AlertDialog check(String json) throws Exception {
        // Port 0 takes a free loopback port; a backlog of 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // An empty json stands for a failed server: 404 with length -1, meaning no body; any
            // other json goes out as 200 with its byte length.
            exchange.sendResponseHeaders(json.isEmpty() ? 404 : 200, json.isEmpty() ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        appState.server = new ServerEntity("http://127.0.0.1:" + server.getAddress().getPort());
        int dialogs = ShadowDialog.getShownDialogs().size();
        new ConfigFetcher(activity, activity).fetch();
        // Each round sleeps 20 ms of real time for work off the main thread, then runs for 20 so
        // its result can reach the screen; 20 rounds sleep about 400 ms in all.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            run(20);
        }
        server.stop(0);
        // The latest alert is returned only when the dialog count grew since the fetch started.
        return ShadowDialog.getShownDialogs().size() > dialogs ? ShadowAlertDialog.getLatestAlertDialog() : null;
    }

    @Test
    public void newerForcedVersionMustBeUpdated() throws Exception {
        launch();
        // A higher version with foreUpdate true must raise datedversion in a dialog that cannot be
        // cancelled, whose positive button opens newURL.
        AlertDialog dialog = check("{\"appID\":\"com.minyue.minnanyu100\",\"version\":\"2\",\"foreUpdate\":true,"
                + "\"newURL\":\"https://example.org/new.apk\"}");
        assertEquals(activity.getString(R.string.datedversion), dialogText());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org/new.apk", open.getData().toString());
    }

    @Test
    public void newerOptionalVersionOffersTheUrlOrTheStore() throws Exception {
        launch();
        AlertDialog dialog = check("{\"appID\":\"com.minyue.minnanyu100\",\"version\":\"3\"}");
        assertEquals(activity.getString(R.string.newversionfound), dialogText());
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        // With no newURL, the positive button opens the store page for the package id.
        assertEquals("market://details?id=com.minyue.minnanyu100",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void sameVersionOrAnotherAppShowsNothing() throws Exception {
        launch();
        assertTrue(activity.versionChecked);
        // Version 1 raises nothing, and another appID is ignored even with the higher version 9.
        assertEquals(null, check("{\"appID\":\"com.minyue.minnanyu100\",\"version\":\"1\"}"));
        assertEquals(null, check("{\"appID\":\"com.other\",\"version\":\"9\"}"));
    }

    @Test
    public void serverDownKeepsThePackageVersion() throws Exception {
        launch();
        // Setting 0 first means getting 1 back shows the failed fetch set versionCode to the
        // version the same-version case treats as current.
        activity.versionCode = 0;
        assertEquals(null, check(""));
        assertEquals(Integer.valueOf(1), activity.versionCode);
    }
}
