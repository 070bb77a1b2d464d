/*
 * Gson model of one server filter, compared and hashed by id alone, with a static helper that
 * records locally when each filter id was first checked.
 */
package io.vinci.android.api.model;

import com.google.gson.annotations.SerializedName;

import io.vinci.android.util.PreferencesStore;

public class VinciFilter {

    private int extra, color;
    private int no_logo, id;

    /**
     * Gson maps the JSON key new here because new is a Java keyword; the other fields take their
     * JSON keys from their own names.
     */
    @SerializedName("new")
    private int isNew;

    private int locked;
    private String extra_title, extra_desc, load_text;
    private String file, name;

    /**
     * No-argument constructor for Gson; every field starts at zero or null.
     */
    public VinciFilter() {
    }

    public VinciFilter(int isNew, String file, String name, int id) {
        this.isNew = isNew;
        this.file = file;
        this.name = name;
        this.id = id;
    }

    /**
     * Stores the time of the first call under timestamp_<id> in the filters preferences. It
     * answers true on that call and for 24 hours afterwards (86,400,000 ms): first asked at 10:00,
     * it stays true until 10:00 the next day, then returns false. commit writes synchronously, so
     * the first call waits on storage.
     */
    public static boolean isNewFilter(int id) {
        String prop = "timestamp_" + id;
        final long timestamp = PreferencesStore.getFilters().getLong(prop, 0);
        if (timestamp == 0) {
            PreferencesStore.getFilters().edit().putLong(prop, System.currentTimeMillis()).commit();
            return true;
        } else {
            return System.currentTimeMillis() - timestamp < 24 * 60 * 60 * 1000;
        }
    }

    /**
     * Equality looks only at id, so two filters with the same id but different names or files are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof VinciFilter && ((VinciFilter) o).getId() == getId();
    }

    public int getColor() {
        return color;
    }

    public int getExtra() {
        return extra;
    }

    public String getExtra_desc() {
        return extra_desc;
    }

    public String getExtra_title() {
        return extra_title;
    }

    public String getFile() {
        return file;
    }

    public int getId() {
        return id;
    }

    public int getIsNew() {
        return isNew;
    }

    public String getLoad_text() {
        return load_text;
    }

    public int getLocked() {
        return locked;
    }

    public String getName() {
        return name;
    }

    public int getNo_logo() {
        return no_logo;
    }

    @Override
    public int hashCode() {
        // Derived from id alone, for example id 5 gives 22, which keeps it consistent with equals.
        return getId() * 3 + 7;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }

    public void setExtra_desc(String extra_desc) {
        this.extra_desc = extra_desc;
    }

    public void setExtra_title(String extra_title) {
        this.extra_title = extra_title;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public void setLoad_text(String load_text) {
        this.load_text = load_text;
    }

    public void setLocked(int locked) {
        this.locked = locked;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNo_logo(int no_logo) {
        this.no_logo = no_logo;
    }

    @Override
    public String toString() {
        return getName() + " #" + getId();
    }
}
