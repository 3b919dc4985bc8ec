package com.calnerel.entity;

/** What a finished background task was about. */
public enum MessageType {
    Version, News
}
