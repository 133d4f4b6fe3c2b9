package com.solvito.tiku.json;

/**
 * The download state of one recorded live lesson, as the app's database keeps it.
 */
public class LiveVod {
    public String status = "";
    public String localPath = "";
}
