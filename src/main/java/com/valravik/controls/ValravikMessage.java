/*
 * Wraps a chat message as a character sequence that draws its {N.gif} face tokens as inline images
 * on a single line. The constructor cleans the text, parserMessage turns each known face token
 * into a Drawable entry, and the constructor then interleaves those entries with the text pieces
 * between them, so that mData covers the cleaned string in order by character offset. drawText
 * walks mData from left to right and stops with "..." once the canvas width runs out. measureText
 * and getTextWidths use the same offsets, so a face is counted once, at its image width, instead
 * of as the characters of its token.
 */
package com.valravik.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BaseCanvas;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.GraphicsOperations;

import com.valravik.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class ValravikMessage implements GraphicsOperations
{
	/**
	 * Pixel size of one dip from the display metrics; drawText scales all its offsets by it.
	 */
	private float _1dip;
	/**
	 * Ordered entries for the cleaned text: each holds either a String piece or a face Drawable. A
	 * piece may be empty, for example when the message starts with a face or two faces are
	 * adjacent.
	 */
	private ArrayList<DrawData> mData;
	private String message;
	private Context context;

	/**
	 * The body is empty, so calls have no effect.
	 */
	public void setSingleLine(boolean lineHeight)
	{

	}

	/**
	 * Group 1 is the one to three digits, so "{12.gif}" yields "12"; "{012.gif}" yields "012",
	 * which has no key in faceResMap and is skipped.
	 */
	public static Pattern facePattern = Pattern.compile("\\{([0-9]{1,3})\\.gif\\}");
	/**
	 * Keys are decimal strings with no leading zeros; key "105" is the image the constructor uses
	 * for voice messages.
	 */
	private static HashMap<String, Integer> faceResMap = new HashMap<String, Integer>()
	{
		{
			put("0", R.drawable.f_0);
			put("1", R.drawable.f_1);
			put("2", R.drawable.f_2);
			put("3", R.drawable.f_3);
			put("4", R.drawable.f_4);
			put("5", R.drawable.f_5);
			put("6", R.drawable.f_6);
			put("7", R.drawable.f_7);
			put("8", R.drawable.f_8);
			put("9", R.drawable.f_9);
			put("10", R.drawable.f_10);
			put("11", R.drawable.f_11);
			put("12", R.drawable.f_12);
			put("13", R.drawable.f_13);
			put("14", R.drawable.f_14);
			put("15", R.drawable.f_15);
			put("16", R.drawable.f_16);
			put("17", R.drawable.f_17);
			put("18", R.drawable.f_18);
			put("19", R.drawable.f_19);
			put("20", R.drawable.f_20);
			put("21", R.drawable.f_21);
			put("22", R.drawable.f_22);
			put("23", R.drawable.f_23);
			put("24", R.drawable.f_24);
			put("25", R.drawable.f_25);
			put("26", R.drawable.f_26);
			put("27", R.drawable.f_27);
			put("28", R.drawable.f_28);
			put("29", R.drawable.f_29);
			put("30", R.drawable.f_30);
			put("31", R.drawable.f_31);
			put("32", R.drawable.f_32);
			put("33", R.drawable.f_33);
			put("34", R.drawable.f_34);
			put("35", R.drawable.f_35);
			put("36", R.drawable.f_36);
			put("37", R.drawable.f_37);
			put("38", R.drawable.f_38);
			put("39", R.drawable.f_39);
			put("40", R.drawable.f_40);
			put("41", R.drawable.f_41);
			put("42", R.drawable.f_42);
			put("43", R.drawable.f_43);
			put("44", R.drawable.f_44);
			put("45", R.drawable.f_45);
			put("46", R.drawable.f_46);
			put("47", R.drawable.f_47);
			put("48", R.drawable.f_48);
			put("49", R.drawable.f_49);
			put("50", R.drawable.f_50);
			put("51", R.drawable.f_51);
			put("52", R.drawable.f_52);
			put("53", R.drawable.f_53);
			put("54", R.drawable.f_54);
			put("55", R.drawable.f_55);
			put("56", R.drawable.f_56);
			put("57", R.drawable.f_57);
			put("58", R.drawable.f_58);
			put("59", R.drawable.f_59);
			put("60", R.drawable.f_60);
			put("61", R.drawable.f_61);
			put("62", R.drawable.f_62);
			put("63", R.drawable.f_63);
			put("64", R.drawable.f_64);
			put("65", R.drawable.f_65);
			put("66", R.drawable.f_66);
			put("67", R.drawable.f_67);
			put("68", R.drawable.f_68);
			put("69", R.drawable.f_69);
			put("70", R.drawable.f_70);
			put("71", R.drawable.f_71);
			put("72", R.drawable.f_72);
			put("73", R.drawable.f_73);
			put("74", R.drawable.f_74);
			put("75", R.drawable.f_75);
			put("76", R.drawable.f_76);
			put("77", R.drawable.f_77);
			put("78", R.drawable.f_78);
			put("79", R.drawable.f_79);
			put("80", R.drawable.f_80);
			put("81", R.drawable.f_81);
			put("82", R.drawable.f_82);
			put("83", R.drawable.f_83);
			put("84", R.drawable.f_84);
			put("85", R.drawable.f_85);
			put("86", R.drawable.f_86);
			put("87", R.drawable.f_87);
			put("88", R.drawable.f_88);
			put("89", R.drawable.f_89);
			put("90", R.drawable.f_90);
			put("91", R.drawable.f_91);
			put("92", R.drawable.f_92);
			put("93", R.drawable.f_93);
			put("94", R.drawable.f_94);
			put("95", R.drawable.f_95);
			put("96", R.drawable.f_96);
			put("97", R.drawable.f_97);
			put("98", R.drawable.f_98);
			put("99", R.drawable.f_99);
			put("100", R.drawable.f_100);
			put("101", R.drawable.f_101);
			put("102", R.drawable.f_102);
			put("103", R.drawable.f_103);
			put("104", R.drawable.f_104);
			put("105", R.drawable.voice);
		}
	};

	/**
	 * Both arguments must be non-null; the context is kept for loading and placing images.
	 */
	public ValravikMessage(Context context, String message)
	{
		this.context = context;
		// Strips every tag and turns "&nbsp;" into a space before any parsing, so the voice marker
		// check below runs on the original text.
		this.message = message.replaceAll("<.*?>", "").replace("&nbsp;", " ");
		// On a match, all other content is discarded and the text becomes face 105 followed by a
		// fixed label.
		if (message.contains("<!---msg_type=voice_msg--->"))
		{
			this.message = "{105.gif}[语音消息]";
		}

		_1dip = ControlUtil.convertDimensionPixel("1dip", context.getResources().getDisplayMetrics());
		// Holds only faces whose id is in faceResMap, in order of appearance.
		ArrayList<DrawData> tempData = parserMessage(context);
		// Splitting with limit -1 keeps trailing empty strings, so there is one more text piece
		// than there are face tokens.
		String[] ss = facePattern.split(this.message, -1);
		if (ss.length > 0)
		{
			mData = new ArrayList<DrawData>();
			int start = 0;
			// Example: "ab{3.gif}c" splits into "ab" and "c"; entries become text 0..2, face 2..9,
			// then text 9..10.
			for (int i = 0; i < ss.length; i++)
			{
				String s = ss[i];
				DrawData dd = new DrawData();
				dd.start = start;
				dd.end = s.length() + start;
				dd.data = s;
				start = dd.end;
				mData.add(dd);
				// Pieces alternate text, face, text, face; text offsets continue after the end of
				// the preceding face token, so they match the offsets of the faces.
				if (tempData.size() > i)
				{
					mData.add(tempData.get(i));
					start = tempData.get(i).end;
				}
			}
		} else
		{
			mData = tempData;
		}
	}

	/**
	 * Finds every face token in the cleaned message and records its start and end offsets with the
	 * loaded image; a token whose id has no resource gets no entry.
	 */
	private ArrayList<DrawData> parserMessage(Context context)
	{
		ArrayList<DrawData> mData = new ArrayList<DrawData>();
		Matcher matcher = facePattern.matcher(message);
		while (matcher.find())
		{
			String tempId = matcher.group(1);
			Integer resId = faceResMap.get(tempId);
			if (resId == null)
			{
				continue;
			}

			Drawable d = context.getResources().getDrawable(resId);
			// Initial bounds only; drawText sets the final position for each image.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			DrawData dd = new DrawData();
			dd.start = matcher.start();
			dd.end = matcher.end();
			dd.data = d;
			mData.add(dd);
		}
		return mData;
	}

	@Override
	public void drawText(BaseCanvas canvas, int start, int end, float x, float y, Paint paint)
	{
		// Draws the entire message; start and end are not used by the Canvas overload.
		drawText((Canvas) canvas, start, end, x, y, paint);
	}

	@Override
	public void drawTextRun(BaseCanvas canvas, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint)
	{
		// Run context and direction are ignored; this draws left to right like drawText.
		drawText((Canvas) canvas, start, end, x, y, paint);
	}

	@Override
	public float getTextRunAdvances(int start, int end, int contextStart, int contextEnd, boolean isRtl, float[] advances, int advancesIndex, Paint paint)
	{
		// Returns the total width from measureText; the advances array is not filled.
		return measureText(start, end, paint);
	}

	@Override
	public int getTextRunCursor(int contextStart, int contextEnd, boolean isRtl, int offset, int cursorOpt, Paint p)
	{
		// Uses the cleaned string, so face tokens are treated as their plain characters here.
		return p.getTextRunCursor(message, contextStart, contextEnd, isRtl, offset, cursorOpt);
	}

	public void drawText(Canvas canvas, int start, int end, float x, float y, Paint paint)
	{

		float left = x;
		float top = y;
		// Leaves a margin of 28 dip at the right edge of the canvas.
		float width = canvas.getWidth() - 28 * _1dip;
		float height = canvas.getHeight();
		float _3dWidth = (int) ControlUtil.getStringWidth(paint, "...");
		float _6dip = 6 * _1dip;
		for (DrawData drawData : mData)
		{
			Object dd = drawData.data;
			if (dd instanceof String)
			{
				// Skips the empty pieces left around faces.
				if ("".equals(dd))
				{
					continue;
				}

				// Trims the piece to the space left after left, minus a 6 dip margin.
				String s = ControlUtil.getStringByWidth(paint, (String) dd, width - left - _6dip);
				float w = ControlUtil.getStringWidth(paint, s);
				top = y + _6dip;
				// The piece fitted whole only if trimming kept all of its characters; otherwise
				// the cut text gets "..." and drawing stops.
				if (((String) dd).length() <= s.length())
				{
					canvas.drawText(s, left, top, paint);
					left += w;
				} else
				{
					canvas.drawText(s + "...", left, top, paint);
					break;
				}
			} else if (dd instanceof Drawable)
			{
				Drawable d = (Drawable) dd;
				float w = d.getIntrinsicWidth();
				float h = d.getIntrinsicHeight();

				// An image's top is placed one font height above the baseline, then moved up 2 dip
				// on displays denser than 1.0 and down 6 dip otherwise.
				top = (int) (y - ControlUtil.getFontHeight(paint));
				if (context.getResources().getDisplayMetrics().density > 1.0)
				{
					top = (int) (top - 2 * _1dip);
				} else
				{
					top = (int) (top + _6dip);
				}
				d.setBounds((int) left, (int) top, (int) (left + w), (int) (top + h));
				d.draw(canvas);
				// Checked after drawing: if an ellipsis would not fit after this image, it is
				// drawn at the baseline and no further entries are drawn.
				if (left + w + _3dWidth >= width)
				{
					canvas.drawText("...", (left + w), y, paint);
					break;
				}
				left += w;
			}
		}
	}

	@Override
	public float measureText(int start, int end, Paint paint)
	{
		// Example: measureText(1, 3) on "ab{3.gif}c" counts the whole width of "ab" plus the face
		// width; "c" (9..10) is left out.
		float w = 0;
		for (DrawData drawData : mData)
		{
			// Counts every entry that overlaps start and end; an entry lying wholly outside is
			// left out.
			if (drawData.end <= start || drawData.start >= end)
			{
				continue;
			}
			Object dd = drawData.data;
			if (dd instanceof String)
			{
				if (!"".equals(dd))
				{
					w += ControlUtil.getStringWidth(paint, (String) dd);
				}
			} else if (dd instanceof Drawable)
			{
				Drawable d = (Drawable) dd;
				w += d.getIntrinsicWidth();
			}
		}
		return w;
	}

	@Override
	public int getTextWidths(int start, int end, float[] widths, Paint p)
	{
		// Paint fills the character widths of the cleaned string and returns the count; widths
		// needs at least end minus start slots, indexed from start.
		int n = p.getTextWidths(message, start, end, widths);
		for (DrawData drawData : mData)
		{
			// Only a face wholly inside start and end is replaced; a face cut by the range keeps
			// the character widths from Paint.
			if (!(drawData.data instanceof Drawable) || drawData.start < start || drawData.end > end)
			{
				continue;
			}
			for (int i = drawData.start; i < drawData.end; i++)
			{
				widths[i - start] = 0;
			}
			widths[drawData.start - start] = ((Drawable) drawData.data).getIntrinsicWidth();
		}
		// Fills widths per character; a face token's width goes to its first character and the
		// rest of the token is zero.
		return n;
	}

	@Override
	public int length()
	{
		// Counts the characters of the cleaned string, including every character of each face
		// token, so this length matches the offsets in mData.
		return message.length();
	}

	@Override
	public char charAt(int index)
	{
		return message.charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end)
	{
		String sub = message.substring(start, end);
		// The substring is parsed again, so a face token cut in two is no longer matched and stays
		// plain text.
		return new ValravikMessage(context, sub);
	}

	/**
	 * start is inclusive and end exclusive, both offsets into the cleaned message.
	 */
	static class DrawData
	{
		int start;
		int end;
		Object data;
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
}
