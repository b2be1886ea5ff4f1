/*
 * Binds a chat conversation's messages to list rows, each row holding both an incoming and an
 * outgoing layout of which only one is shown per message. getView reuses rows through ChatHolder,
 * picks the layout by comparing the sender with the session user, and switches between text and
 * voice parts by content markers. Avatars come from an image cache whose callback repaints
 * whichever visible rows are tagged with the loaded URL. Voice playback shares one MediaPlayer,
 * and lastDownloading/lastTalkPlay record which row's button is active. release() must be the last
 * call, since it releases that player and nothing recreates it.
 */
package com.valravik.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.activity.EditViewProfileActivity;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Message;
import com.valravik.dto.VoiceMessage;
import com.valravik.factory.AppFactory;
import com.valravik.system.Config;
import com.valravik.utils.AndroidUtil;
import com.valravik.utils.DateUtil;
import com.valravik.utils.FaceUtil;
import com.valravik.utils.ImageCacheUtil;
import com.valravik.utils.ValravikUtil;

import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Message> messages;
	private ListView listView;
	/**
	 * Guards only getCount and getItem; getView and the click listeners read messages directly.
	 */
	private Object mLock = new Object();
	private Contact contact;
	private ImageCacheUtil<String> imageCacheUtil;
	private OnMsgItemClickListener onMsgItemClickListener;
	
	public ChatAdapter(final ListView view, final List<Message> messages, Contact contact) {
		super();
		this.listView = view;
		this.contact = contact;
		inflater = LayoutInflater.from(view.getContext());
		this.messages = messages;
		// The callBack field initializer runs before this constructor body, so the cache never
		// receives a null callback.
		imageCacheUtil = new ImageCacheUtil<String>(3, callBack);

	}
	
	public void setOnMsgItemClickListener(OnMsgItemClickListener onMsgItemClickListener) {
		this.onMsgItemClickListener = onMsgItemClickListener;
	}



	public int getCount() {
		synchronized (mLock) {
			return this.messages.size();
		}
	}

	public Message getItem(int position) {
		synchronized (mLock) {
			return this.messages.get(position);
		}

	}

	public long getItemId(int position) {
		return position;
	}
	 /**
	  * One player serves every voice message, so starting one clip always stops the previous one.
	  */
	 private MediaPlayer player=new MediaPlayer();

	 /**
	  * Progress bar and play button of the clip now playing; both are null when nothing plays, and
	  * the toggle logic compares them by identity.
	  */
	 private ProgressBar lastDownloading;
	 private ImageView lastTalkPlay;

	/**
	 * Shows the timestamp only on the first row or after a gap over a minute, renders voice, plain
	 * text or system HTML, and finally requests avatars for non-system senders.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ChatHolder chatHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_entry_chat, null);
			chatHolder = new ChatHolder();
			prepareHolder(convertView, chatHolder);

		} else {
			// prepareHolder stored the holder as the row's tag, so a recycled row gets back the
			// same views and click listeners.
			chatHolder = (ChatHolder) convertView.getTag();
		}

		Account account = AppFactory.getSession();

		// Also resets the play buttons and default avatars, because a recycled row may still show
		// the previous message's playing state or photo.
		Account me = setDefaultAdapter(account, chatHolder);
		
		Message message = messages.get(position);
		
		Context context = convertView.getContext().getApplicationContext();
		
		// show the time stamp only when more than a minute has passed since the previous message
		if(position == 0 || Math.abs(message.getSysTime() - this.getItem(position - 1).getSysTime()) > 60000){
			chatHolder.inTime.setVisibility(TextView.VISIBLE);
			chatHolder.outTime.setVisibility(TextView.VISIBLE);	
		} else {
			chatHolder.inTime.setVisibility(TextView.GONE);
			chatHolder.outTime.setVisibility(TextView.GONE);
		}
		
		
		if(message.isMark("<!---msg_type=voice_msg--->")){
			VoiceMessage voiceMessage = message.toVoiceMessage();			
			chatHolder.outMessage.setVisibility(TextView.GONE);
			chatHolder.out_audio_part.setVisibility(RelativeLayout.VISIBLE);		
			chatHolder.inMessage.setVisibility(TextView.GONE);
			chatHolder.in_audio_part.setVisibility(RelativeLayout.VISIBLE);	
			
			if(message.getSenderId().equals(me.getUsrId())){
				chatHolder.in_msg_part.setVisibility(RelativeLayout.GONE);
				chatHolder.out_msg_part.setVisibility(RelativeLayout.VISIBLE);
				// The position tag lets the shared play listener look up this message's voice URL
				// when tapped.
				chatHolder.out_talk_play.setTag(position);
				chatHolder.outTime.setText(DateUtil.getMessageTimeStamp(context, message.getSysTime()));		
				chatHolder.out_audio_duration.setText(DateUtil.formatToTime(voiceMessage.duration));

			}else{
				chatHolder.out_msg_part.setVisibility(RelativeLayout.GONE);
				chatHolder.in_msg_part.setVisibility(RelativeLayout.VISIBLE);	
				chatHolder.in_talk_play.setTag(position);
				chatHolder.inTime.setText(DateUtil.getMessageTimeStamp(context, message.getSysTime()));
				chatHolder.in_audio_duration.setText(DateUtil.formatToTime(voiceMessage.duration));

			}		
			
		} else {
			chatHolder.outMessage.setVisibility(TextView.VISIBLE);
			chatHolder.out_audio_part.setVisibility(RelativeLayout.GONE);		
			chatHolder.inMessage.setVisibility(TextView.VISIBLE);
			chatHolder.in_audio_part.setVisibility(RelativeLayout.GONE);	
			if(message.getSenderId().equals(me.getUsrId())){
				chatHolder.in_msg_part.setVisibility(RelativeLayout.GONE);
				chatHolder.out_msg_part.setVisibility(RelativeLayout.VISIBLE);
				// The non-greedy pattern removes every tag separately, e.g. "<b>hi</b>" becomes
				// "hi", before FaceUtil.format turns the text into styled content.
				String ctt = message.getContent().replaceAll("<.*?>", "");
				CharSequence content = FaceUtil.format(ctt);
				chatHolder.outMessage.setText(content);
				chatHolder.outTime.setText(DateUtil.getMessageTimeStamp(context, message.getSysTime()));
			}else{
				if(Config.JABBER_SYSTEM_ACCOUNT.equals(message.getSenderId())){
					if(message.isMark("<!---msg_type=send_gift--->")){
						// Rewrites the message's own content, so a later bind finds no relative
						// link left and the replace does nothing.
						message.setContent(message.getContent().replace("href=\"/page/gift_list\"", "href=\"http://www.site.example/page/gift_list\""));
					}
					// imgGetter may return null for an image not loaded yet; that image is skipped
					// now and appears when the load triggers notifyDataSetChanged.
					chatHolder.inMessage.setText(Html.fromHtml(message.getContent(), imgGetter, null));
					if(message.isMark("<!---msg_type=view_profile--->") || message.isMark("<!---msg_type=add_cart--->") || 
						message.isMark("<!---msg_type=send_wink--->") ||
						message.isMark("<!---msg_type=accept_wink--->")){
						chatHolder.in_msg_part.setOnClickListener(inMsgPartListener);
						// For these marked notices the whole bubble is the tap target, so link
						// handling on the text is turned off.
						chatHolder.inMessage.setMovementMethod(null);
					}else {
						chatHolder.inMessage.setMovementMethod(LinkMovementMethod.getInstance());
					}
					// System messages keep this fixed avatar because the avatar loading below is
					// skipped for the system account.
					chatHolder.inAvatar.setImageResource(R.drawable.xitong);
				}else{
					String ctt = message.getContent().replaceAll("<.*?>", "");
					CharSequence content = FaceUtil.format(ctt);
					chatHolder.inMessage.setText(content);
				}
				
				
				chatHolder.out_msg_part.setVisibility(RelativeLayout.GONE);
				chatHolder.in_msg_part.setVisibility(RelativeLayout.VISIBLE);	
				chatHolder.inTime.setText(DateUtil.getMessageTimeStamp(context, message.getSysTime()));
				chatHolder.in_msg_part.setTag(position);
			}
		}
		if(!Config.JABBER_SYSTEM_ACCOUNT.equals(message.getSenderId())){
			asyncImageLoaded(chatHolder, account);			
		}
		
		return convertView;
	}
	
	
	/**
	 * Returns the account it was given unchanged, which getView then uses as the current user.
	 */
	private Account setDefaultAdapter(Account account,
			final ChatHolder chatHolder) {
		 //default init the audio process bar
		 chatHolder.in_downloading.setVisibility(ProgressBar.GONE);
		 chatHolder.in_talk_play.setBackgroundResource(R.xml.talk_play_selector);
		
		 chatHolder.out_downloading.setVisibility(ProgressBar.GONE);
		 chatHolder.out_talk_play.setBackgroundResource(R.xml.talk_play_selector);
		
		 //display the default image
		if (account.isFemale()) {
			chatHolder.inAvatar.setImageResource(R.drawable.man_head);
			chatHolder.outAvatar.setImageResource(R.drawable.women_bg);
		} else {
			chatHolder.inAvatar.setImageResource(R.drawable.women_bg);
			chatHolder.outAvatar.setImageResource(R.drawable.man_head);
		}
		return account;
	}

	/**
	 * On a cache hit the photo is set at once; on a miss the ImageView is tagged with the URL so
	 * the cache callback can find it once the image arrives.
	 */
	private void asyncImageLoaded(final ChatHolder chatHolder, Account account) {
		// me
		Drawable mePhoto = imageCacheUtil.getDrawable(account.getProfile().getHeadurl(), null);			
		if (mePhoto != null){
			chatHolder.outAvatar.setImageDrawable(mePhoto);
		} else {
			chatHolder.outAvatar.setTag(account.getProfile().getHeadurl());
		}

		// you
		Drawable photo = imageCacheUtil.getDrawable(contact.getProfile().getHeadurl(), null);
		if (photo != null){
			chatHolder.inAvatar.setImageDrawable(photo);
		}else {
			chatHolder.inAvatar.setTag(contact.getProfile().getHeadurl());
		}
	}
	
	private ImageCacheUtil.CallBack callBack = new ImageCacheUtil.CallBack() {
		
		@Override
		public void success(String key, SoftReference<Drawable> softReference) {
			 // Scans only the rows now attached to the list; rows scrolled away are rebound, and
			 // re-requested from the cache, through getView.
			 final int count = listView.getChildCount();

			 for(int i=0; i<count; i++) {
				 View view = listView.getChildAt(i);	 
				 if (view != null) {
					 ImageView taPhoto = (ImageView)view.findViewById(R.id.ta_avatar);
					 ImageView myPhoto = (ImageView)view.findViewById(R.id.my_avatar);
					 // Matching by tag and visibility keeps a late image off a row that has been
					 // reused for another message.
					 if (key.equals(taPhoto.getTag()) && taPhoto.isShown()){
						 taPhoto.setImageDrawable(softReference.get());
					 }
					 if (key.equals(myPhoto.getTag()) && myPhoto.isShown()){
						 myPhoto.setImageDrawable(softReference.get());
					 }
				 }	 
			 }
		}
		
		@Override
		public void failure(String key) {
			
		}
	};

	/**
	 * Opens the profile screen for the signed-in user, identified by the "userid" extra.
	 */
	private View.OnClickListener outAvatarClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			Intent intent = new Intent();
			intent.putExtra("userid", AppFactory.getSession()
					.getUsrId());
			intent.setClass(listView.getContext(),
					EditViewProfileActivity.class);
			listView.getContext().startActivity(intent);
		}
	};

	/**
	 * Opens the profile screen for the chat partner, passing the whole contact as a serializable
	 * extra.
	 */
	private View.OnClickListener inAvatarClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			Intent intent = new Intent();
			intent
					.setClass(listView.getContext(),
							EditViewProfileActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("contact", contact);
			intent.putExtras(bundle);

			listView.getContext().startActivity(intent);
		}
	};

	private View.OnClickListener inMsgPartListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {		
			// The tag is the position stored in getView; the count check skips taps on rows whose
			// message has since been cleared.
			Integer position = (Integer)v.getTag();
			if(getCount() > position && onMsgItemClickListener != null){
				Message message = getItem(position);
				onMsgItemClickListener.onClick(message);
			}

		}
	};


	/**
	 * Looks up every view once per inflated row and attaches listeners that close over this
	 * holder, so they act on whichever message the row later shows.
	 */
	private void prepareHolder(final View view, final ChatHolder chatHolder) {
		chatHolder.inMessage = (TextView) view.findViewById(R.id.in_message);
		chatHolder.inTime = (TextView) view.findViewById(R.id.in_time);
		chatHolder.inAvatar = (ImageView) view.findViewById(R.id.ta_avatar);
		chatHolder.inAvatar.setOnClickListener(inAvatarClickListener);

		chatHolder.outMessage = (TextView) view.findViewById(R.id.out_message);
		chatHolder.outTime = (TextView) view.findViewById(R.id.out_time);
		chatHolder.outAvatar = (ImageView) view.findViewById(R.id.my_avatar);
		chatHolder.outAvatar.setOnClickListener(outAvatarClickListener);

		chatHolder.in_msg_part = (RelativeLayout) view
				.findViewById(R.id.in_message_part);
		chatHolder.out_msg_part = (RelativeLayout) view
				.findViewById(R.id.out_message_part);
		
		chatHolder.in_audio_part = (LinearLayout) view.findViewById(R.id.in_audio_message);
		chatHolder.out_audio_part = (LinearLayout) view.findViewById(R.id.out_audio_message);
		chatHolder.in_audio_duration = (TextView) view.findViewById(R.id.in_audio_duration);
		chatHolder.out_audio_duration = (TextView) view.findViewById(R.id.out_audio_duration);
	
		//The process bar
		chatHolder.in_downloading = (ProgressBar)view.findViewById(R.id.in_downloading);
		chatHolder.out_downloading = (ProgressBar)view.findViewById(R.id.out_downloading);
	
		chatHolder.in_talk_play=(ImageView)view.findViewById(R.id.in_talk_play);
		chatHolder.out_talk_play=(ImageView)view.findViewById(R.id.out_talk_play);
		
	
		chatHolder.in_talk_play.setOnClickListener(generateInTalkPlayClickListener(chatHolder));
		chatHolder.out_talk_play.setOnClickListener(generateOutTalkPlayClickListener(chatHolder));
		view.setTag(chatHolder);
	}
	

	private View.OnClickListener generateOutTalkPlayClickListener(final ChatHolder holder) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			
				// The tag was set by getView for the message this row now shows.
				Integer position=(Integer)v.getTag();
				if(ChatAdapter.this.player.isPlaying()){
					ChatAdapter.this.player.stop();
					ChatAdapter.this.player.reset();
				}	
				
				// A false result means the user tapped the button that was already playing, which
				// only stops playback.
				boolean play = changeToPlayingButton(holder.out_downloading, holder.out_talk_play);
				if(play){
					ChatAdapter.this.player.setOnErrorListener(new MediaPlayer.OnErrorListener(){

						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							
							// Both error and completion reset the player and clear the active
							// button record so the next tap starts fresh.
							mp.reset();
							resetPlayButton(holder.out_downloading, holder.out_talk_play);
							resetLastRecord();
							return true;
						}				
						
					});
					
					ChatAdapter.this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.reset();
							resetPlayButton(holder.out_downloading, holder.out_talk_play);
							resetLastRecord();
						}						
					});
					
					// The voice URL is read only at tap time, so it reflects the message now bound
					// to this row.
					String url = messages.get(position).toVoiceMessage().url;
					play(url);
				}

				
			}
			
			

		};
	}

	private View.OnClickListener generateInTalkPlayClickListener(final ChatHolder holder) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		
				// Same flow as the outgoing listener, but it drives the incoming progress bar and
				// button.
				Integer position=(Integer)v.getTag();
				System.out.println("in position:" + position);

				if(ChatAdapter.this.player.isPlaying()){
					ChatAdapter.this.player.stop();
					ChatAdapter.this.player.reset();
				}	
				
				boolean play = changeToPlayingButton(holder.in_downloading, holder.in_talk_play);
				if(play){
					ChatAdapter.this.player.setOnErrorListener(new MediaPlayer.OnErrorListener(){

						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							
							mp.reset();
							resetPlayButton(holder.in_downloading, holder.in_talk_play);
							resetLastRecord();
							return true;
						}				
						
					});
					
					ChatAdapter.this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.reset();
							resetPlayButton(holder.in_downloading, holder.in_talk_play);
							resetLastRecord();
						}						
					});
					
					String url = messages.get(position).toVoiceMessage().url;
					play(url);
				}

				
			}
			
			

		};
	}
	
	/**
	 * Hides the progress bar and restores the play icon for one row.
	 */
	private void resetPlayButton(ProgressBar downloading, ImageView talkPlay) {
		downloading.setVisibility(ProgressBar.GONE);
		talkPlay.setBackgroundResource(R.xml.talk_play_selector);
		
	}
	
	/**
	 * Forgets the active button without touching its views; callers reset those first when needed.
	 */
	private void resetLastRecord() {
		lastDownloading = null;
		lastTalkPlay = null;	
	}

	// returns true when playback should start, false when the tapped button was the one already playing
	private boolean changeToPlayingButton(ProgressBar downloading, ImageView talkPlay) {
		// Whatever was active is first restored to the idle look.
		if(lastDownloading != null && lastTalkPlay != null){
			resetPlayButton(lastDownloading, lastTalkPlay);
		}

	
		boolean playing = false;
		
		// Example: tap A with nothing active and A becomes active and plays; tap A again and the
		// record is cleared and false is returned; tap B while A is active and A is reset, B
		// becomes active and true is returned.
		if(lastDownloading == downloading || lastTalkPlay == talkPlay ){
			resetLastRecord();
		} else {
			playing = true;
			lastDownloading = downloading;
			lastTalkPlay = talkPlay;
			
			downloading.setVisibility(ProgressBar.VISIBLE);			
			talkPlay.setBackgroundResource(R.xml.talk_stop_selector);
		}
		
		return playing;
		
	}
	
	private void play(String audioUrl) {
		// Remote clips are downloaded off the UI thread into the audio folder with an ".amr"
		// extension and then played on the UI thread; any other value is treated as a local file
		// path.
		if(audioUrl.startsWith("http")) {
			new AsyncTask<String, Void, String>(){
				@Override
				protected String doInBackground(String... params) {		
					return ValravikUtil.downLoad(Config.AUDIO_FOLDER, params[0], ".amr", false);
				}

				@Override
				protected void onPostExecute(String fileName) {
					AndroidUtil.play(fileName, player);
				}
			}.execute(audioUrl);
		} else {
			AndroidUtil.play(audioUrl, player);
		}
	}

	/**
	 * Keeps the same list object when there is one, so a caller sharing that list sees it emptied;
	 * the list view is not notified here.
	 */
	public void clear() {
		if(this.messages != null){
			this.messages.clear();
		} else {
			this.messages = new ArrayList<Message>();
		}
	}

	/**
	 * The player cannot be used after this, so a later tap on a play button would fail; the
	 * adapter must not be bound again.
	 */
	public void release() {
		imageCacheUtil.release();
		contact = null;
		clear();
		player.release();
	}	

	/**
	 * Per-row references for the incoming and outgoing views, built once in prepareHolder and kept
	 * as the row's tag.
	 */
	static class ChatHolder {

		TextView inMessage;
		TextView inTime;
		ImageView inAvatar;
		TextView outMessage;
		TextView outTime;
		ImageView outAvatar;
		RelativeLayout in_msg_part;
		RelativeLayout out_msg_part;
		LinearLayout in_audio_part;
		LinearLayout out_audio_part;
		TextView in_audio_duration;
		TextView out_audio_duration;
	
		ProgressBar in_downloading;
		ProgressBar out_downloading;
		
		ImageView in_talk_play;
		ImageView out_talk_play;
	
	}
	
    /**
     * A key mapped to null means a load is under way or has failed, and containsKey tells that
     * apart from a URL never requested, so each URL is fetched at most once.
     */
    private Map<String, Drawable> htmlImages = new HashMap<String, Drawable>();

    private void loadHtmlImage(final String source) {
        // Downloads and decodes one HTML image; the decoded drawable gets bounds from its
        // intrinsic size, since Html needs bounds to draw it.
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                try {
                    URL url = new URL(source);
                    Drawable drawable = Drawable.createFromStream(url.openStream(), "");
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    return drawable;
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                if (drawable != null) {
                    htmlImages.put(source, drawable);
                    // Rebinding the rows runs Html.fromHtml again, and this time the getter finds
                    // the drawable.
                    notifyDataSetChanged();
                }
            }
        }.execute();
    }

    /**
     * Fetches images over the network off the UI thread and redraws the list when one arrives;
     * until then, or on any failure, null is returned, so the image is left out of the message.
     */
    Html.ImageGetter imgGetter = new Html.ImageGetter() {   
        public Drawable getDrawable(String source) {   
            Log.d("Image Path", source);   
            if (!htmlImages.containsKey(source)) {
                htmlImages.put(source, null);
                loadHtmlImage(source);
            }
            return htmlImages.get(source);
        }   
    };   
    
    /**
     * Receives the message of a tapped system notice bubble.
     */
    public static interface OnMsgItemClickListener {
    	
    	public void onClick(Message message);
    	
    }

}
