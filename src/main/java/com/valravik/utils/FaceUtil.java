/*
 * Turns face codes written as {N.gif} inside text into inline images. format scans the text with
 * facePattern, looks each captured number up in faceResMap to get a drawable resource id, and lays
 * an ImageSpan over the whole code so the image is drawn in place of those characters. Codes whose
 * number is not a key in the map stay as plain text.
 */
package com.valravik.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.valravik.R;
import com.valravik.ui.ActivityGlobal;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情处理工具类
 */
public class FaceUtil {

	//查找表达式
	public static Pattern facePattern = Pattern.compile("\\{([0-9]{1,3})\\.gif\\}");

	/**
	 * 将内容中的表情编码转换成图片
	 */
	public static CharSequence format(CharSequence content) {
		// A null input becomes empty text, so the method returns an empty builder instead of
		// failing.
		if (content == null) {
			content = "";
		}
		// Spans are set on this builder only; the characters stay the same as the input, with
		// images drawn over the matched ranges.
		SpannableStringBuilder spannableString = new SpannableStringBuilder(content);
		Context context = ActivityGlobal.getContext();
		// The matcher runs on the original content. Its offsets still fit the builder because no
		// characters are inserted or removed.
		Matcher machter = facePattern.matcher(content);
		while (machter.find()) {
			// Group 1 is only the digits, e.g. "{12.gif}" gives "12". The lookup is by exact
			// string, so "{012.gif}" gives "012", which is not a key and is left as text.
			String tempId = machter.group(1);
			Integer resId = faceResMap.get(tempId);
			if (resId != null) {
				Drawable drawable = context.getResources().getDrawable(resId);
				// A drawable draws nothing until it has bounds. Its own intrinsic size is used, so
				// each face shows at the size of its resource.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
				// The span covers the whole code, e.g. start 2 and end 9 for "{3.gif}" in
				// "hi{3.gif}". EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the
				// span.
				spannableString.setSpan(span, machter.start(), machter.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannableString;
	}

	/**
	 * Keys run from "0" to "104", 105 entries, each mapped to the f_ drawable with the same
	 * number. The pattern accepts up to three digits, but only these keys produce an image.
	 */
	private static HashMap<String, Integer> faceResMap = new HashMap<String, Integer>() {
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
		}
	};
}
