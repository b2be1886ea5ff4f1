/*
 * Holds the views of one member list row, so that they can be kept together and reused; it has no
 * behavior, only public view fields.
 */
package com.valravik.adapter;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valravik.ui.TnImageView;

/**
 * 成员列表项视图Holder
 */
public class MemberItemHolder {
	public ImageView favoriteIcon;
	public TnImageView head;
	public ImageView status;
	public TextView netNameText;
	public TextView messageIcon;
	public TextView memberDistance;
	public ProgressBar progress;
}
