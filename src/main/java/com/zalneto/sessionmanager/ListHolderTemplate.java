/*
 * Holds one adapter row: an optional left icon, the strings shown line by line, and an attached
 * object.
 */
package com.zalneto.sessionmanager;

import android.graphics.drawable.Drawable;

public class ListHolderTemplate{

    public Drawable leftIcon;
    public String[] values;
    public Object child;

    public ListHolderTemplate(Drawable draw, String[] ar, Object obj){
        leftIcon = draw;
        values = ar;
        child = obj;
    }
}
