/*
 * Single-line form row: a horizontal top container above a bottom container that holds a
 * separator. The top container holds the label at a fixed width, the content filling the rest of
 * the width on one line, and the arrow icon. The top container, not the row itself, is focusable
 * and clickable, and its clicks are forwarded with this row as the view to the listener given to
 * setOnClickListener. setReadOnly and refreshShowArrow change clickability and arrow visibility
 * after construction.
 */
package com.valravik.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valravik.R;
import com.valravik.system.ThemeManager;

public class EditItemOneLine extends EditItem implements EditItemInte {

    private LinearLayout topContainer;

    public EditItemOneLine(Context context) {
        this(context, null);
    }

    public EditItemOneLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The children are built after super has read the XML attributes, so label, content,
        // sizes, colors, showArrow and showSeparator already hold their starting values.
        LinearLayout topContainer = new LinearLayout(context);
        // _3dip is converted from "0dip", so it is 0. The top row gets exactly the XML height
        // (WRAP_CONTENT's -2 passes through unchanged), the label has no left padding, and the
        // separator strip is 0 px tall.
        float _3dip = convertDimension("0dip");
        int topContainerHeight = (int) (height - _3dip);
        topContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, topContainerHeight));
        topContainer.setOrientation(HORIZONTAL);
        topContainer.setBackgroundDrawable(ThemeManager.createSelector(Color.TRANSPARENT,R.drawable.item_focus_bg,R.drawable.item_focus_bg));
        topContainer.setFocusable(true);
        topContainer.setClickable(true);
        // The outer layout stays non-clickable so that taps reach topContainer, which carries the
        // item_focus_bg selector background.
        setFocusable(false);
        setClickable(false);
        topContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(EditItemOneLine.this);
                }
            }
        });
        EditItemTextView labelTextView = new EditItemTextView(getContext());
        // A freshly created view has no layout params yet, so new ones are made and then filled
        // in. The same pattern repeats for the content and arrow views.
        LinearLayout.LayoutParams labelTextViewLP = (LinearLayout.LayoutParams) labelTextView.getLayoutParams();
        if (labelTextViewLP == null) {
            labelTextViewLP = new LinearLayout.LayoutParams(0, 0);
            labelTextView.setLayoutParams(labelTextViewLP);
        }
        labelTextViewLP.height = LayoutParams.WRAP_CONTENT;
        labelTextViewLP.width = (int) (labelWidth);
        labelTextViewLP.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        labelTextView.setText(label);
        labelTextView.setTextColor(labelTextColor);
        labelTextView.setPadding((int) _3dip, 0, 0, 0);
        labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
        labelTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        topContainer.addView(labelTextView);
        // Assigned to the inherited field that EditItem's setters and getters use; the same is
        // done for the content and arrow views.
        this.labelTextView = labelTextView;

        EditItemTextView contentTextView = new EditItemTextView(getContext());
        LinearLayout.LayoutParams contentTextViewLP = (LinearLayout.LayoutParams) contentTextView.getLayoutParams();
        if (contentTextViewLP == null) {
            contentTextViewLP = new LinearLayout.LayoutParams(0, 0);
            contentTextView.setLayoutParams(contentTextViewLP);
        }
        contentTextViewLP.height = LayoutParams.WRAP_CONTENT;
        contentTextViewLP.width = LayoutParams.MATCH_PARENT;
        contentTextViewLP.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        // Weight 1 lets the content take the width left over after the fixed-width label and the
        // arrow.
        contentTextViewLP.weight = 1;
        contentTextView.setText(content);
        contentTextView.setTextColor(contentTextColor);
        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentTextSize);
        contentTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        contentTextView.setSingleLine(true);
        topContainer.addView(contentTextView);
        this.contentTextView = contentTextView;

        ImageView arrowImageView = new ImageView(getContext());
        LinearLayout.LayoutParams arrowImageViewLP = (LinearLayout.LayoutParams) arrowImageView.getLayoutParams();
        if (arrowImageViewLP == null) {
            arrowImageViewLP = new LinearLayout.LayoutParams(0, 0);
            arrowImageView.setLayoutParams(arrowImageViewLP);
        }
        arrowImageViewLP.width = LayoutParams.WRAP_CONTENT;
        arrowImageViewLP.height = LayoutParams.WRAP_CONTENT;
        arrowImageViewLP.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        arrowImageViewLP.rightMargin = (int) convertDimension("5dip");
        arrowImageView.setImageResource(R.drawable.arrow_selector);
        topContainer.addView(arrowImageView);
        this.arrowImageView = arrowImageView;
        if (showArrow) {
            arrowImageView.setVisibility(VISIBLE);
        } else {
            arrowImageView.setVisibility(GONE);
        }

        LinearLayout bottomContainer = new LinearLayout(context);
        bottomContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) _3dip));
        bottomContainer.setOrientation(VERTICAL);
        ValravikSeparator s1 = new ValravikSeparator(context);
        s1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) _3dip));
        s1.setColor(getResources().getColor(R.color.gray1));
        s1.setOrientation(true);
        s1.setWide(1, 1);
        bottomContainer.addView(s1);
        // showSeparator hides the whole bottom container, separator included.
        if (showSeparator) {
            bottomContainer.setVisibility(VISIBLE);
        } else {
            bottomContainer.setVisibility(GONE);
        }
        addView(topContainer);
        this.topContainer = topContainer;
        addView(bottomContainer);
    }

    /**
     * Set only through setOnClickListener. Until then it is null, and taps on the top row do
     * nothing.
     */
    private OnClickListener onClickListener;

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setFocusable(false);
        super.setClickable(false);
        this.showArrow = true;
        refreshShowArrow();
        this.onClickListener = l;
    }

    public void refreshShowArrow() {
        if (showArrow) {
            arrowImageView.setVisibility(VISIBLE);
        } else {
            arrowImageView.setVisibility(GONE);
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        setClickable(false);
        setFocusable(false);
        topContainer.setClickable(!readOnly);
        topContainer.setFocusable(!readOnly);
        arrowImageView.setVisibility(readOnly ? GONE : VISIBLE);
    }
}
