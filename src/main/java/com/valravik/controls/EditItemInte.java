/*
 * Contract that lets form code treat all rows alike: label and content text, keys, attached values
 * and a modified flag. setVisibility, getId, setOnClickListener and setTag match View's own
 * methods, so a View subclass satisfies them without extra code.
 */
package com.valravik.controls;

import android.view.View;

public interface EditItemInte {
    void setLabel(String str);

    String getLabel();

    void setArrowVisibility(int visibility);

    void setReadOnly(boolean readOnly);

    void setContent(CharSequence content);

    void setDefaultContent(CharSequence content);

    String getContent();

    void setVisibility(int visibility);

    int getId();

    String getKey();

    void setKey(String key);

    String getKey2();

    void setKey2(String key2);

    void setOnClickListener(View.OnClickListener l);

    Object getValue();

    void setValue(Object obj);

    void setTag(Object obj);

    boolean modified();

    void makeDefault();

    Object getValue1();

    void setValue1(Object value1);
}
