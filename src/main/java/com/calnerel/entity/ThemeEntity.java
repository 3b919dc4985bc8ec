package com.calnerel.entity;

import java.io.Serializable;

/** A background theme: its images on the server, "a.jpg|b.jpg". */
public class ThemeEntity implements Serializable {
    public String images;

    public ThemeEntity(String images) {
        this.images = images;
    }
}
