/*
 * Builds a labelled single-row form field. It inflates tn_edit_item and styles the label, content
 * text and arrow from EditItem XML attributes, which parse reads before any value is applied to
 * the views. Content arrives through setContent or setContentView. Each normalises the text, marks
 * the item modified on change and, when a re: expression is set, passes only matching text on to
 * setDefaultContent. That is the one method that writes the content field and view. The modified
 * flag stays raised until makeDefault clears it, and getValue collapses a Vector of integers into
 * their sum.
 */
package com.valravik.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valravik.R;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditItemOneLineEx extends LinearLayout implements EditItemInte {
	
	private CharSequence label = "";		
	private CharSequence content = "";	
	
	private TextView labelView;
	private EditItemTextView contentView;
	private ImageView arrowView;
	
	private Object value;
	private Object value1;		
	
	private View.OnClickListener onClickListener;
	
	/**
	 * Set whenever incoming content differs from the stored content, even if validation then
	 * rejects it; cleared only by makeDefault.
	 */
	private boolean modifyed = false;
		
	/**
	 * Dimensions parsed from XML are already in pixels, so zero, the initial value, means the
	 * layout's own size is kept.
	 */
	protected float contentTextSize;
	/**
	 * Only values starting with re: are used; the rest is compiled as a regex that must match the
	 * whole text, and checkAlert is appended to the label in the rejection toast.
	 */
	protected String checkExp = null;
	protected String checkAlert = null;
	protected int contentTextColor = Color.BLACK;
	private Drawable labelDraw;
	protected float labelWidth;
	protected float labelTextSize;
	protected int labelTextColor = Color.GRAY;
	
	protected int contentGravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
	
	protected boolean showArrow = true;
	
	protected boolean contentSingleLine = true;
	
	private String key1;
	private String key2;
	private String key3;
	
	private View container;
	
	public EditItemOneLineEx(Context context) {
		this(context, null);
	}
	
	public EditItemOneLineEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Inflated without a parent and then added, so its layout params are replaced below with
		// match-parent width and wrap-content height.
		container = View.inflate(context, R.layout.tn_edit_item, null);
		 addView (container);
		
		labelView = (TextView) container.findViewById(R.id.label);
		contentView = (EditItemTextView) container.findViewById(R.id.content);
		arrowView = (ImageView) container.findViewById(R.id.arrow);
		arrowView.setClickable(true);
		arrowView.setFocusable(true);
		container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Must run after the child views are found and before they are styled, because the styling
		// below reads the fields parse fills.
		parse (context, attrs);
		
						if(contentTextSize > 0)
			contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX ,contentTextSize);
		contentView.setTextColor(contentTextColor);
		contentView.setText(content);
		contentView.setGravity(contentGravity);
		contentView.setSingleLine(this.contentSingleLine);
		// Only a positive labelWidth overrides the width the layout gave the label, while the
		// height is always forced to wrap content.
		LinearLayout.LayoutParams labelTextViewLP = (LinearLayout.LayoutParams) labelView.getLayoutParams();
		if(labelTextViewLP == null) {
			labelTextViewLP = new LinearLayout.LayoutParams(0,0);
			labelView.setLayoutParams(labelTextViewLP);
		}
		labelTextViewLP.height = LayoutParams.WRAP_CONTENT;
		if(labelWidth > 0)
			labelTextViewLP.width = (int) labelWidth;
		labelTextViewLP.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;		
		labelView.setTextColor(labelTextColor);
		labelView.setText(label);
		labelView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		labelView.setSingleLine(true);
		if(labelTextSize > 0)
			labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX ,labelTextSize);
						
		if(labelDraw != null){
			labelView.setCompoundDrawablesWithIntrinsicBounds(labelDraw, null,null, null);
		}	
		
		if (showArrow) {
			arrowView.setVisibility(View.VISIBLE);
		} else {
			arrowView.setVisibility(View.GONE);
		}	
	}

	
	
	private void parse(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.EditItem);

			if (a != null) {
				// getIndexCount and getIndex visit only attributes actually present in XML, so
				// absent ones keep the field initialisers above.
				int count = a.getIndexCount();
				int attr;

				for (int i = 0; i < count; i++) {
					attr = a.getIndex(i);

					// attr is an index into R.styleable.EditItem
					switch (attr) {
					case R.styleable.EditItem_label:
						label = a.getString(attr);
						break;
					case R.styleable.EditItem_labelDraw:
						labelDraw = a.getDrawable(attr);
						break;	
					case R.styleable.EditItem_content:
						content = a.getString(attr);
						break;
					case R.styleable.EditItem_contentTextSize:						  
						contentTextSize = a.getDimension(attr, (int) contentTextSize);
						break;
					case R.styleable.EditItem_contentTextColor:
						contentTextColor = a.getColor(attr, contentTextColor);
						break;					
					case R.styleable.EditItem_contentGravity:
						contentGravity = a.getInt(attr, contentGravity);
						break;	
					case R.styleable.EditItem_contentSingleLine:
						contentSingleLine = a.getBoolean(attr, contentSingleLine);
						break;
					case R.styleable.EditItem_showArrow:
						showArrow = a.getBoolean(attr, true);
						break;	
					case R.styleable.EditItem_labelWidth:
						labelWidth = a.getDimension(attr, labelWidth);
						break;
					case R.styleable.EditItem_labelTextSize:					
						labelTextSize = 	a.getDimension(attr, (int) labelTextSize);
						break;
					case R.styleable.EditItem_labelTextColor:
						labelTextColor = a.getColor(attr, Color.BLACK);
						break;
					case R.styleable.EditItem_check_exp:
						checkExp = a.getString(attr);
						break;
					case R.styleable.EditItem_check_alert:
						checkAlert = a.getString(attr);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public void setLabel(String label) {
		this.label = label;
		labelView.setText(label);
	}

	public void setArrowVisibility(int visibility) {
		arrowView.setVisibility(visibility);
	}

	/**
	 * Runs exactly the same steps as setContent below.
	 */
	public void setContentView(CharSequence content) {
		if(content == null) {
			content = "";  
		}  
		if(content instanceof String) {  
			content = content.toString().trim();  
		}
		if (this.content.equals(content) == false) {
			modifyed = true;
		} 
		if(checkExp != null) {
			if(checkExp.startsWith("re:")) {
				Pattern pattern = Pattern.compile(checkExp.substring(3));
				Matcher mat = pattern.matcher(content);
				if(mat.matches()) {
					setDefaultContent(content);
				}else{
					Toast.makeText(getContext(), label +" " + checkAlert,Toast.LENGTH_LONG).show();
				}
			}
		}else {
			setDefaultContent(content);
		}
	}
	
	/**
	 * A null becomes empty and a String is trimmed before comparing, so "  42 " becomes "42". With
	 * checkExp "re:\\d+" that text passes and is shown, while "4a" raises a long toast of label
	 * plus checkAlert and leaves the old text. A checkExp without the re: prefix lets no update
	 * through.
	 */
	public void setContent(CharSequence content) {
		if(content == null) {
			content = "";
		}
		if(content instanceof String) { 
			content = content.toString().trim();
		}
		if (this.content.equals(content) == false) {
			modifyed = true;
		}
		if(checkExp != null) {
			if(checkExp.startsWith("re:")) {
				Pattern pattern = Pattern.compile(checkExp.substring(3));
				Matcher mat = pattern.matcher(content);
				if(mat.matches()) {
					setDefaultContent(content);
				}else{
					Toast.makeText(getContext(), label +" " + checkAlert,Toast.LENGTH_LONG).show();
				}
			}
		}else {
			setDefaultContent(content);
		}
	}

	
	/**
	 * Skips validation and the modified flag. Non-String CharSequences such as spanned text are
	 * left untrimmed, and the view is rewritten only when the text actually differs.
	 */
	public void setDefaultContent(CharSequence content) {
		if(content == null) {
			content = "";
		}
		if(content instanceof String) { 
			content = content.toString().trim() ;
		}
		if (this.content.equals(content) == false) {
			this.content = content;
			contentView.setText(content);
		}
	}

	
	/**
	 * Read from the views rather than the label and content fields, so text set directly on a view
	 * is what gets returned.
	 */
	public String getLabel() {
		return labelView.getText().toString();
	}
	
	public String getContent() {
		return contentView.getText().toString();
	}
	
	protected int getResourcesColor(int cId) {   
		return getResources().getColor(cId);   
	}
	
	protected float convertDimension(String st) {
		return ControlUtil.convertDimensionPixel(st, getResources().getDisplayMetrics());
	}
	
	
	public String getKey() {
		return key1;
	}

	public void setKey(String key) {
		this.key1 = key;
	}
	public String getKey2() {
		return key2;
	}

	public void setKey2(String key2) {
		this.key2 = key2;
	}

	public String getKey3() {
		return key3;
	}

	public void setKey3(String key3) {
		this.key3 = key3;
	}

	/**
	 * A Vector value is reported as the sum of its elements, so [2, 3, 5] gives 10 and an empty
	 * Vector gives 0. Every element must be an Integer, otherwise the cast throws. Any other value
	 * is returned as stored.
	 */
	public Object getValue() {
		Object o;
		
		if (value instanceof Vector) {
			int val = 0;
			for (Object o1 : (Vector)value) {
				val += (Integer)o1;
			}
			o = val;
		}else{
			o = value;
		}
		
		return o;
	}

	public void setValue(Object value) {
		if (value != this.value) {
			this.value = value;
		}	
	}

	public Object getValue1() {
		return value1;
	}

	public void setValue1(Object value1) {
		if (value1 != this.value1) {		
			this.value1 = value1;
		}		
	}

	public boolean modified() {
		return modifyed;
	}

	public void makeDefault() {
		modifyed = false;
	}

	
	/**
	 * The inner container is left neither clickable nor focusable so touches fall through to this
	 * layout, which alone toggles with readOnly. The arrow is hidden when read-only and shown
	 * otherwise, whatever showArrow says.
	 */
	public void setReadOnly(boolean readOnly) {
		setClickable(!readOnly);
		setFocusable(!readOnly);
		
		arrowView.setFocusable(!readOnly);
		arrowView.setFocusable(!readOnly);
		container.setClickable(false);
		container.setFocusable(false);
		arrowView.setVisibility(readOnly?View.GONE:View.VISIBLE);
	}
	
	/**
	 * Registering a listener always forces the arrow visible, overriding a showArrow of false from
	 * XML.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {	
		showArrow = true;
		refreshShowArrow();
		super.setOnClickListener(l);
	}
	
	
	public void refreshShowArrow() {
		if(showArrow){
			arrowView.setVisibility(View.VISIBLE);
		}else{
			arrowView.setVisibility(View.GONE);
		}
	}

}
