package com.calnerel.entity;

/** Keys of the counters kept in the default preferences. */
public class PrefKeys {
    public static final String LOOP_COUNT = "LoopCount";
    public static final String RINGTONE_COUNT = "RingtoneCount";
}
