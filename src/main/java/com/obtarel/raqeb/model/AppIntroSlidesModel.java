package com.obtarel.raqeb.model;

import java.io.Serializable;

/**
 * One intro slide: title and description text, an image resource (0 for none), colour resources
 * for the title and description, and whether the description holds the feedback e-mail.
 */
public class AppIntroSlidesModel implements Serializable {

    private String title;
    private String description;
    private int imageRes;
    private int titleColor;
    private int descriptionColor;
    private boolean hasEmail;

    public AppIntroSlidesModel(String title, String description, int imageRes, int titleColor,
                               int descriptionColor, boolean hasEmail) {
        this.title = title;
        this.description = description;
        this.imageRes = imageRes;
        this.titleColor = titleColor;
        this.descriptionColor = descriptionColor;
        this.hasEmail = hasEmail;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getImageRes() {
        return imageRes;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getDescriptionColor() {
        return descriptionColor;
    }

    public boolean isHasEmail() {
        return hasEmail;
    }
}
