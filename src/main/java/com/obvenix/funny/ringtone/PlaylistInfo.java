/*
 * Holds a playlist's optional text fields and lets one instance take over all of another's values.
 * copyInfo finds the fields by reflection, so a field added here is copied with no change to that
 * method.
 */
package com.obvenix.funny.ringtone;

import java.lang.reflect.Field;

/**
 * The playlist's descriptive metadata, carried from a playlist through its expansion and
 * its file. All are optional.
 */
abstract class PlaylistInfo {
    public String name;
    public String description;
    public String author;
    public String artwork;
    public String copyright;
    public String version;
    public String category;
    public String genre;
    public String sourceUrl;
    public String website;
    public String createdAt;
    public String updatedAt;
    public String duration;
    public String otherData;
    public String rules;
    public String properties;
    public String options;
    public String metadata;
    public String sortOrder;
    public String mode;
    public String repeat;

    /**
     * Copies only fields declared on PlaylistInfo, not a subclass's, and copies nulls too. The
     * fields are public, so access needs no setAccessible. A null source makes field.get throw
     * NullPointerException.
     */
    final void copyInfo(PlaylistInfo from) {
        for (Field field : PlaylistInfo.class.getDeclaredFields()) {
            try {
                field.set(this, field.get(from));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
