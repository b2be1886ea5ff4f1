/*
 * Lays out a two-row form field entirely in code on top of EditItem: a label row on the gray0
 * colour, a clickable middle row holding multi-line content and an arrow, and an optional thin
 * separator strip. It reuses the inherited label, content, colours, sizes, height,
 * arrowOrientation and showSeparator values. The views it creates are stored back into the
 * inherited labelTextView, contentTextView and arrowImageView fields. Clicks are taken only by the
 * middle row, which forwards them to the listener given to setOnClickListener with this item as
 * the source.
 */
package com.valravik.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valravik.R;

public class EditItemTwoLine extends EditItem implements EditItemInte {

	private LinearLayout centerContainer;
	/**
	 * Field initialisers run after the superclass constructor and before the body below, so
	 * convertDimension is usable here and labelHeight is ready for the row heights.
	 */
	private float labelHeight = convertDimension("20dip");
	
	private View.OnClickListener onClickListener;
	
	public EditItemTwoLine(Context context) {
		this(context, null);
	}
	
	public EditItemTwoLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		float _3dip = convertDimension("3dip");
		
		LinearLayout topContainer = new LinearLayout(context);
		topContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int) labelHeight));
		topContainer.setOrientation(LinearLayout.HORIZONTAL);

	
		EditItemTextView labelTextView = new EditItemTextView(getContext());	
		LinearLayout.LayoutParams labelTextViewLP = (LinearLayout.LayoutParams) labelTextView.getLayoutParams();
		if(labelTextViewLP == null) {
			labelTextViewLP = new LinearLayout.LayoutParams(0,0);
			labelTextView.setLayoutParams(labelTextViewLP);
		}
		labelTextViewLP.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		labelTextViewLP.width = LinearLayout.LayoutParams.MATCH_PARENT;
		labelTextViewLP.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		
		labelTextView.setText(label);
		labelTextView.setTextColor(labelTextColor);
		// The cast applies before the doubling, so a 3dip of 4.5px gives 4 * 2 = 8px, not 9.
		labelTextView.setPadding((int)_3dip * 2, 0, 0, 0);
		labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX ,labelTextSize);
		labelTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		labelTextView.setBackgroundColor(getResourcesColor(R.color.gray0));
		topContainer.addView(labelTextView);
		this.labelTextView = labelTextView;
		
		centerContainer = new LinearLayout(context);
		// The middle row gets what remains of height after the label row and the separator strip:
		// with height 100px, labelHeight 40px and 3dip at 6px it is 54px.
		centerContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(height - labelHeight - _3dip)));
		centerContainer.setOrientation(LinearLayout.HORIZONTAL);
		centerContainer.setBackgroundResource(R.drawable.edit_view_selector);
		
		// The item itself stays inert so only centerContainer responds. Its listener passes
		// EditItemTwoLine.this, so callers see the whole item as the clicked view.
		setFocusable(false);
		setClickable(false);
		centerContainer.setFocusable(true);
		centerContainer.setClickable(true);
		centerContainer.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(onClickListener != null)
					onClickListener.onClick(EditItemTwoLine.this);
				
			}
			
		});
		
		EditItemTextView contentTextView = new EditItemTextView(getContext());
		LinearLayout.LayoutParams contentTextViewLP = (LinearLayout.LayoutParams) contentTextView.getLayoutParams();
		if(contentTextViewLP == null) {
			contentTextViewLP = new LinearLayout.LayoutParams(0,0);
			contentTextView.setLayoutParams(contentTextViewLP);
		}
		contentTextViewLP.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		contentTextViewLP.width = LinearLayout.LayoutParams.MATCH_PARENT;
		contentTextViewLP.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		// Weight 1 lets the content take the row's spare width while the arrow keeps its
		// wrap-content size at the end.
		contentTextViewLP.weight = 1;
		contentTextViewLP.leftMargin = (int)convertDimension("13dip");
		
		contentTextView.setText(content);
		contentTextView.setTextColor(contentTextColor);
		contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX ,contentTextSize);
		contentTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		contentTextView.setSingleLine(false);
		centerContainer.addView(contentTextView);
		this.contentTextView = contentTextView;
		
		ImageView arrowImageView = new ImageView(getContext());
		LinearLayout.LayoutParams arrowImageViewLP = (LinearLayout.LayoutParams) arrowImageView.getLayoutParams();
		if(arrowImageViewLP == null) {
			arrowImageViewLP = new LinearLayout.LayoutParams(0,0);
			arrowImageView.setLayoutParams(arrowImageViewLP);
		}
		arrowImageViewLP.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		arrowImageViewLP.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		arrowImageViewLP.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		arrowImageViewLP.rightMargin = (int) convertDimension("5dip");
		
		// An arrowOrientation of 2 picks the arrow_bottom_selector drawable, and any other value
		// uses arrow_selector.
		if(arrowOrientation ==  2	){
			arrowImageView.setImageResource(R.drawable.arrow_bottom_selector);			
		}else{
			arrowImageView.setImageResource(R.drawable.arrow_selector);
		}
		
		centerContainer.addView(arrowImageView);
		this.arrowImageView = arrowImageView;
		
		if(showArrow){
			arrowImageView.setVisibility(View.VISIBLE);
		}else{
			arrowImageView.setVisibility(View.GONE);
		}
		
		LinearLayout bottomContainer = new LinearLayout(context);
		bottomContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int) _3dip));
		bottomContainer.setOrientation(LinearLayout.VERTICAL);
		
		ValravikSeparator ts = new ValravikSeparator(context);
		ts.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) _3dip));
		ts.setColor(getResources().getColor(R.color.gray1));
		ts.setOrientation(true);
		ts.setWide(1, 1);
		bottomContainer.addView(ts);
		// When showSeparator is false the whole bottom strip is gone, removing its 3dip from the
		// layout as well.
		if(showSeparator){
			bottomContainer.setVisibility(View.VISIBLE);
		}else{
			bottomContainer.setVisibility(View.GONE);
		}
		
		addView(topContainer);
		addView(centerContainer);
		addView(bottomContainer);
	}
	
	/**
	 * Does not call super, so the listener is reached only through centerContainer; setting one
	 * also forces the arrow visible.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		showArrow = true;
		refreshShowArrow();
		onClickListener = l;
	}
	
	public void refreshShowArrow() {
		if(showArrow){
			arrowImageView.setVisibility(View.VISIBLE);
		}else{
			arrowImageView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The outer item is made inert in both modes. Only the middle row toggles, and the arrow is
	 * shown or hidden with it whatever showArrow says.
	 */
	public void setReadOnly(boolean readOnly) {
		setClickable(false);
		setFocusable(false);
		
		centerContainer.setClickable(!readOnly);
		centerContainer.setFocusable(!readOnly);		
		arrowImageView.setVisibility(readOnly?View.GONE:View.VISIBLE);
	}
}
