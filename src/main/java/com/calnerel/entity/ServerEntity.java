/*
 * Wraps one server base URL; getServerList reads the servers string-array resource and keeps its
 * entries in resource order.
 */
package com.calnerel.entity;

import android.content.Context;

import com.minyue.minnanyu100.R;

import java.util.ArrayList;
import java.util.List;

/** One of the app's servers, read from the server list setting. */
public class ServerEntity {
    private final String url;

    public ServerEntity(String url) {
        this.url = url.endsWith("/") ? url : url + "/";
    }

    public static List<ServerEntity> getServerList(Context context) {
        List<ServerEntity> list = new ArrayList<>();
        for (String url : context.getResources().getStringArray(R.array.servers)) {
            list.add(new ServerEntity(url));
        }
        return list;
    }

    public String getServerURL() {
        return url;
    }
}
