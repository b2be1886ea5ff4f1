/*
 * Draws a solid separator line whose thickness, color and direction come from XML attributes or
 * setters. The three-argument constructor reads the attributes, the setters change the same
 * fields, and onDraw paints the line as stacked one-pixel lines. The setters do not request a
 * redraw, so their changes show on the next draw.
 */
package com.valravik.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.valravik.R;

public class ValravikSeparator extends View
{
	private boolean horizontal = false;
	private int wide = 1;
	/**
	 * The default color has zero alpha, so nothing is visible until a color is set.
	 */
	private int color = 0x00000000;
	public ValravikSeparator(Context context)
	{
		// No attributes are read here, so the defaults stay: vertical, one pixel, transparent.
		super(context);
	}

	public ValravikSeparator(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public ValravikSeparator(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ValravikSeparator);
		if (typedArray != null)
		{
			int n = typedArray.getIndexCount();
			for (int i = 0; i < n; i++)
			{
				int attr = typedArray.getIndex(i);
				switch (attr)
				{
					// These cases compare against the resolved attribute index.
					case R.styleable.ValravikSeparator_horizontal:
						horizontal = typedArray.getBoolean(i, true);
						break;
					case R.styleable.ValravikSeparator_wide:
						wide = typedArray.getDimensionPixelSize(i, 1);
						break;
					case R.styleable.ValravikSeparator_color:
						color = typedArray.getColor(i, 1);
						break;
				}
			}
		}
	}

	public void setWide(int unit, float wide)
	{
		// Converts a value in the given TypedValue unit to pixels and truncates it; 2 dip at
		// density 1.5 gives 3 pixels.
		this.wide = (int) TypedValue.applyDimension(unit, wide, getResources().getDisplayMetrics());
	}
	
	public void setColor(int color)
	{
		this.color = color;
	}
	
	public void setOrientation(boolean horizontal)
	{
		this.horizontal = horizontal;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		int x = 1;
		int y = 1;

		int x1, y1;
		if (horizontal)
		{
			x1 = getWidth();
			y1 = 1;
		} else
		{
			// When vertical, the line length is taken from the height and the line is drawn
			// along y.
			x1 = 1;
			y1 = getHeight();
			
		}
		// Each pass draws one more line offset by a pixel; a horizontal separator with wide 3
		// draws at y 1, 2 and 3, from x 1 to the view width.
		for (int i = 0; i < wide; i++)
		{
			if (horizontal)
			{
				canvas.drawLine(x, y + i, x1, y1 + i, paint);
			} else
			{
				canvas.drawLine(x + i, y, x1 + i, y1, paint);
			}
		}
	}
}
