/*
 * Abstract base for one labeled row of an editable form: a label, a content text and an arrow
 * icon, in a vertical LinearLayout. The constructor reads layout_height and the EditItem styleable
 * attributes into fields but creates no child views. A subclass constructor must therefore build
 * and assign labelTextView, contentTextView and arrowImageView before setLabel, setContent,
 * getLabel or getContent are called. Content changes go through setContent, which validates and
 * marks the row modified, or through setDefaultContent, which only displays. Three string keys and
 * two untyped values let form code attach data to the row.
 */
package com.valravik.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valravik.R;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class EditItem extends LinearLayout implements EditItemInte {
    protected static final int ARROW_ORIENTATION_RIGHT = 1;
    protected static final int ARROW_ORIENTATION_BOTTOM = 2;
    protected EditItemTextView labelTextView;
    protected EditItemTextView contentTextView;
    protected ImageView arrowImageView;
    protected String label = "";
    protected CharSequence content = "";
    protected boolean showArrow = true;
    protected boolean showSeparator = true;
    /**
     * Keys and values are stored for callers and not interpreted here, except for the Vector
     * summing in getValue.
     */
    private String key1;
    private String key2;
    private String key3;
    private Object value;
    private Object value1;
    /**
     * Validation rule applied by setContent; only the "re:" form is acted on. checkAlert is the
     * message shown after the label when validation fails.
     */
    protected String checkExp = null;
    protected String checkAlert = null;
    protected int arrowOrientation = ARROW_ORIENTATION_BOTTOM;
    private boolean modifyed = false;
    protected float labelTextSize;
    protected float contentTextSize;
    protected int labelTextColor;
    protected int contentTextColor;
    /**
     * layout_height from XML in pixels, or WRAP_CONTENT; subclasses read it to size their rows.
     */
    protected float height;
    protected float labelWidth;

    public EditItem(Context context) {
        this(context, null);
    }

    public EditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only layout_height is requested, so index 0 refers to it. If the attribute is absent or
        // cannot be read as a dimension, height falls back to WRAP_CONTENT (-2).
        TypedArray heightA = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_height});
        try {
            height = heightA.getDimension(heightA.getIndex(0), ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // The row always spans the parent's width and wraps its height, whatever the XML asked
        // for. The separately read height is left for subclasses to size their children.
        LayoutParams layoutParams = (LayoutParams) this.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LayoutParams(0, 0);
            setLayoutParams(layoutParams);
        }
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;

        this.setOrientation(VERTICAL);
        // Defaults used when the XML sets no matching attribute.
        labelTextSize = convertDimension("14sp");
        contentTextSize = convertDimension("14sp");
        labelTextColor = getResourcesColor(R.color.gray2);
        contentTextColor = getResourcesColor(R.color.gray4);
        labelWidth = convertDimension("75dip");

        TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.EditItem);
        if (styled != null) {
            int count = styled.getIndexCount();
            for (int i = 0; i < count; i++) {
                int attr = styled.getIndex(i);
                // The cases are the attribute indices of R.styleable.EditItem; labelDraw,
                // contentGravity and contentSingleLine are not read.
                switch (attr) {
                    case R.styleable.EditItem_label:
                        label = styled.getString(attr);
                        break;
                    case R.styleable.EditItem_content:
                        content = styled.getString(attr);
                        break;
                    case R.styleable.EditItem_contentTextSize:
                        contentTextSize = styled.getDimensionPixelSize(attr, (int) contentTextSize);
                        break;
                    case R.styleable.EditItem_contentTextColor:
                        contentTextColor = styled.getColor(attr, contentTextColor);
                        break;
                    case R.styleable.EditItem_showArrow:
                        showArrow = styled.getBoolean(attr, true);
                        break;
                    case R.styleable.EditItem_labelWidth:
                        labelWidth = styled.getDimension(attr, labelWidth);
                        break;
                    case R.styleable.EditItem_labelTextSize:
                        labelTextSize = styled.getDimensionPixelSize(attr, (int) labelTextSize);
                        break;
                    case R.styleable.EditItem_labelTextColor:
                        // Unlike the content color, an unreadable value here falls back to black
                        // rather than to the gray default.
                        labelTextColor = styled.getColor(attr, Color.BLACK);
                        break;
                    case R.styleable.EditItem_showSeparator:
                        showSeparator = styled.getBoolean(attr, true);
                        break;
                    case R.styleable.EditItem_check_exp:
                        checkExp = styled.getString(attr);
                        break;
                    case R.styleable.EditItem_check_alert:
                        checkAlert = styled.getString(attr);
                        break;
                }
            }
        }
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
        labelTextView.setText(label);
    }

    @Override
    public void setArrowVisibility(int visibility) {
        arrowImageView.setVisibility(visibility);
    }

    /**
     * Used for user edits. Null becomes "", String content is trimmed, and the modified flag is
     * set as soon as the value differs from the stored content, even when the check below then
     * rejects it.
     */
    @Override
    public void setContent(CharSequence content) {
        if (content == null) {
            content = "";
        }
        if (content instanceof String) {
            content = content.toString().trim();
        }
        if (!this.content.equals(content)) {
            modifyed = true;
        }
        // With a check expression of the form "re:<regex>", the whole content must match the
        // regex. On a mismatch, a long toast shows the label followed by checkAlert, and the
        // stored content is kept. A checkExp without the "re:" prefix stores nothing.
        if (checkExp != null) {
            if (checkExp.startsWith("re:")) {
                Pattern p = Pattern.compile(checkExp.substring(3));
                Matcher mat = p.matcher(content);
                if (mat.matches()) {
                    this.setDefaultContent(content);
                } else {
                    Toast.makeText(getContext(), label + " " + checkAlert, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            this.setDefaultContent(content);
        }
    }

    @Override
    public void setDefaultContent(CharSequence content) {
        if (content == null) {
            content = "";
        }
        if (content instanceof String) {
            content = content.toString().trim();
        }
        if (!this.content.equals(content)) {
            this.content = content;
            contentTextView.setText(content);
        }
    }

    @Override
    public String getLabel() {
        return labelTextView.getText().toString();
    }

    /**
     * Like getLabel, this reads the TextView, so it returns the last accepted content, not a value
     * that setContent rejected.
     */
    @Override
    public String getContent() {
        return contentTextView.getText().toString();
    }

    protected int getResourcesColor(int cId) {
        return getResources().getColor(cId);
    }

    protected float convertDimension(String st) {
        return ControlUtil.convertDimensionPixel(st, getResources().getDisplayMetrics());
    }

    @Override
    public String getKey() {
        return key1;
    }

    @Override
    public void setKey(String key) {
        this.key1 = key;
    }

    @Override
    public String getKey2() {
        return key2;
    }

    @Override
    public void setKey2(String key2) {
        this.key2 = key2;
    }

    public String getKey3() {
        return key3;
    }

    public void setKey3(String key3) {
        this.key3 = key3;
    }

    @Override
    public Object getValue() {
        // A Vector value is reported as the sum of its elements, which must all be Integer or a
        // ClassCastException follows. For example, [1, 4, 8] gives 13, and an empty Vector gives
        // 0. Any other value is returned as stored.
        if (value instanceof Vector) {
            Vector v = (Vector) value;
            int val = 0;
            for (Object obj : v) {
                val += (Integer) obj;
            }
            return val;
        }
        return value;
    }

    @Override
    public void setValue(Object value) {
        if (value != this.value) {
            this.value = value;
        }
    }

    @Override
    public Object getValue1() {
        return value1;
    }

    @Override
    public void setValue1(Object value1) {
        if (value1 != this.value1) {
            this.value1 = value1;
        }
    }

    @Override
    public boolean modified() {
        return modifyed;
    }

    @Override
    public void makeDefault() {
        modifyed = false;
    }

    @Override
    public abstract void setReadOnly(boolean readOnly);
}
