package com.cydedex.activity;

/**
 * 菜单项
 */
public class ActbarActivity$ActbarMenuItem {
    public Object tag = null;
    public final int id;
    public String title;
    public boolean enabled;

    /**
     * Items created without the enabled flag start enabled. The id is what setTitleByMenuId
     * matches.
     */
    public ActbarActivity$ActbarMenuItem(final int id, String title) {
        this(id, title, true);
    }

    public ActbarActivity$ActbarMenuItem(final int id, String title, boolean enabled) {
        this.id = id;
        this.title = title;
        this.enabled = enabled;
    }

    public int getId(){
        return id;
    }

    public String getTitle(){
        return title;
    }
}
