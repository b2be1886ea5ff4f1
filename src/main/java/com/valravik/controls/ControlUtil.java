/*
 * Static helpers for drawing and measuring text with a Paint, and for turning dimension strings
 * such as "14sp" or "75dip" into pixels. drawText wraps a string into lines inside a rectangle and
 * ends the last line that fits with "...". getStringWidth and getStringByWidth measure a string by
 * summing the per-character widths from Paint.getTextWidths. convertDimensionPixel tries a fixed
 * list of unit suffixes through _convertDimensionPixel, and convertDimension applies it with the
 * display metrics of ActivityGlobal's context.
 */
package com.valravik.controls;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.valravik.ui.ActivityGlobal;

import java.util.ArrayList;

public class ControlUtil {
    /**
     * fH is the line height. Line n is drawn with its baseline at rect.top + n*fH, so callers must
     * offset rect.top if the first line has to sit below the top edge. An empty string draws
     * nothing.
     */
    public static void drawText(Canvas canvas, Paint paint, String str, RectF rect, float fH) {
        float[] widths = new float[str.length()];
        paint.getTextWidths(str, widths);
        ArrayList<String> lineStrings = new ArrayList<>();
        float width = rect.width();
        int upIndex = 0;
        float textWidth = 0;
        for (int pos = 0; pos < str.length(); pos++) {
            textWidth += widths[pos];
            // textWidth already includes this character, so adding another two-thirds of its width
            // breaks the line slightly early and leaves some room at the right edge.
            if (textWidth + widths[pos] / 1.5 > width) {
                // Checks whether one more line would still fit. With fH 20 and a rect height of
                // 50, the first break gives 1*20+20=40, which fits. The second break gives
                // 2*20+20=60, which does not, so the second line becomes the ellipsis line.
                if ((lineStrings.size() + 1) * fH + fH > rect.height()) {
                    // js is how many characters before pos are dropped to make room for "...". It
                    // is one if the current character is wider than 12 px, three if it and the two
                    // before it are all narrower than 6 px, and two otherwise.
                    int js = 2;
                    if (widths[pos] > 12) {
                        js = 1;
                    } else if (widths[pos] < 6 && widths[pos - 1] < 6 && widths[pos - 2] < 6) {
                        js = 3;
                    }
                    lineStrings.add(str.substring(upIndex, pos - js) + "...");
                    break;
                } else {
                    // The character at pos starts the next line, and textWidth restarts from zero.
                    lineStrings.add(str.substring(upIndex, pos));
                    textWidth = 0;
                    upIndex = pos;
                    if (pos == str.length() - 1) {
                        lineStrings.add(str.substring(upIndex));
                    }
                }
            }else if(pos == str.length() -1){
                lineStrings.add(str.substring(upIndex,pos+1));
            }
        }
        for (int line = 0; line < lineStrings.size(); line++) {
            String s = lineStrings.get(line);
            canvas.drawText(s, 0, s.length(), rect.left, line * fH + rect.top, paint);
        }
    }

    public static float getStringWidth(Paint paint, String str) {
        float[] widths = new float[str.length()];
        paint.getTextWidths(str, widths);
        float dis = 0;
        for (float width : widths) {
            dis += width;
        }
        return dis;
    }

    /**
     * Returns the longest prefix whose summed width stays below length; the character that reaches
     * or passes length is left out. With widths 10,10,10 and length 20, the sum hits 20 at index
     * 1, giving a one-character prefix. If the total never reaches length, the whole string comes
     * back.
     */
    public static String getStringByWidth(Paint paint, String str, float length) {
        float[] widths = new float[str.length()];
        float dis = 0;
        paint.getTextWidths(str, widths);
        for (int pos = 0; pos < str.length(); pos++) {
            dis += widths[pos];
            if (dis >= length) {
                str = str.substring(0, pos);
                break;
            }
        }
        return str;
    }

    public static float convertDimensionPixel(String st, DisplayMetrics metrics) {
        float v = 0;
        st = st.toLowerCase();
        // Suffixes are tried in this order after lower-casing, so "12DIP" works. Any other suffix,
        // such as "dp", yields 0. A parsed pixel value of -1 or below is taken as no match and
        // also ends as 0.
        if ((v = _convertDimensionPixel(st, metrics, "px", TypedValue.COMPLEX_UNIT_PX)) > -1) {
            return v;
        } else if ((v = _convertDimensionPixel(st, metrics, "dip", TypedValue.COMPLEX_UNIT_DIP)) > -1) {
            return v;
        } else if ((v = _convertDimensionPixel(st, metrics, "sp", TypedValue.COMPLEX_UNIT_SP)) > -1) {
            return v;
        } else if ((v = _convertDimensionPixel(st, metrics, "pt", TypedValue.COMPLEX_UNIT_PT)) > -1) {
            return v;
        } else if ((v = _convertDimensionPixel(st, metrics, "in", TypedValue.COMPLEX_UNIT_IN)) > -1) {
            return v;
        } else if ((v = _convertDimensionPixel(st, metrics, "mm", TypedValue.COMPLEX_UNIT_MM)) > -1) {
            return v;
        }
        return 0;
    }

    private static float _convertDimensionPixel(String st, DisplayMetrics metrics, String unitStr, int unitInt) {
        if (st.endsWith(unitStr)) {
            // Float.valueOf throws NumberFormatException if the text before the unit is not a
            // number.
            float value = Float.valueOf(st.substring(0, st.length() - unitStr.length()));
            return TypedValue.applyDimension(unitInt, value, metrics);
        }
        return -1;
    }

    public static int getFontHeight(Paint p) {
        Paint paint = p != null ? p : new Paint();
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Height from the font's top to its descent, rounded up, plus 2 px of spacing.
        return (int) Math.ceil(fm.descent - fm.top) + 2;
    }

    public static int convertDimension(String dpi) {
        return (int) convertDimensionPixel(dpi, ActivityGlobal.getContext().getResources().getDisplayMetrics());
    }
}
