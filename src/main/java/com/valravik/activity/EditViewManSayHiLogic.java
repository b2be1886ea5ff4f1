/*
 * Drives a greeting panel for one contact. It offers eight random stock phrases from a shared
 * list, or a free-text box, and sends the chosen text as a message from the current session to
 * that contact. initView must run first: it finds every view, fills the shared phrase list once
 * and draws the first set, and show then toggles the panel. Two bottom buttons switch between
 * phrase mode and writing mode, and their current labels decide what each click does. Picking a
 * phrase or sending valid text builds a Message, queues it when the network is up, and hides the
 * panel.
 */
package com.valravik.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalranix.core.activity.BaseActivityLogic;
import com.dalranix.core.utils.NetworkUtils;
import com.dalranix.core.utils.StringUtil;
import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Message;
import com.valravik.factory.AppFactory;
import com.valravik.net.QueueSendEmailUtil;

import java.util.ArrayList;
import java.util.Random;

public class EditViewManSayHiLogic extends BaseActivityLogic{

	private View tn_man_say_hi_view;
	private View tn_man_say_hi_edit_view;
	private View tn_man_say_hi_select_items;
	private EditText tn_man_say_hi_edit;
	private TextView item_1;
	private TextView item_2;
	private TextView item_3;
	private TextView item_4;
	private TextView item_5;
	private TextView item_6;
	private TextView item_7;
	private TextView item_8;
	private TextView tn_man_say_hi_btn_1;//下面的两个大按钮
	private TextView tn_man_say_hi_btn_2;
	
	private static final String btn1Text_1 = "换一组";//这里要注意顺序
	private static final String btn1Text_2 = "我写好了";
	private static final String btn2Text_1 = "我要自己写";
	private static final String btn2Text_2 = "系统帮我选";
	/**
	 * Static, so the phrase list is filled once and shared by every instance; each entry keeps its
	 * embedded line break so it shows on two lines.
	 */
	private static ArrayList<String> data = new ArrayList<String>();
	/**
	 * Texts currently on item_1 to item_8, in that order, so item n maps to position n-1.
	 */
	private ArrayList<String> showItems = new ArrayList<String>();
	private Random random = new Random();
	private Contact contact;
	private Account session;
	
	public EditViewManSayHiLogic(Activity activity, Bundle savedInstanceState) {
		super(activity, savedInstanceState);
	}
	
	public EditViewManSayHiLogic(Activity activity) {
		super(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {}

	public void initView(Contact contact){
		this.contact = contact;
		// Only the first call fills the list; later calls reuse it.
		if(data.isEmpty()){
			// Splitting on commas gives 21 phrases, each with a newline that breaks it across two
			// lines in its cell.
			String[] ss = "求交往\n　,求安慰\n　,求拯救\n　,我很喜\n欢你,可以追\n你吗,你很\n漂亮,你很\n优秀,美眉看\n过来,很想认\n识你,hi\n你好,遇见你\n真好,问候你\n一声,很想了\n解你,我们有\n缘吗,被你吸\n引了,真心找\n对象,对你有\n眼缘,我很靠\n谱哦,祝你好\n心情,你笑得\n好甜,我想结\n婚了".split(",");
			for (String s : ss) {
				if(StringUtil.isNotEmpty(s))
					data.add(s.trim());
			}
		}
		// A copy of the session is kept, so the sender name and id are those at initView time.
		session = AppFactory.getSession().copy();
		tn_man_say_hi_edit = (EditText)findViewById(R.id.tn_man_say_hi_edit);
		tn_man_say_hi_view = findViewById(R.id.tn_man_say_hi_view);
		tn_man_say_hi_edit_view = findViewById(R.id.tn_man_say_hi_edit_view);
		tn_man_say_hi_select_items = findViewById(R.id.tn_man_say_hi_select_items);
		item_1 = (TextView)findViewById(R.id.item_1);
		item_2 = (TextView)findViewById(R.id.item_2);
		item_3 = (TextView)findViewById(R.id.item_3);
		item_4 = (TextView)findViewById(R.id.item_4);
		item_5 = (TextView)findViewById(R.id.item_5);
		item_6 = (TextView)findViewById(R.id.item_6);
		item_7 = (TextView)findViewById(R.id.item_7);
		item_8 = (TextView)findViewById(R.id.item_8);
		item_8 = (TextView)findViewById(R.id.item_8);
		// Needs all eight item views found above, or setText would hit null.
		refreshSayHiView();
		item_1.setOnClickListener(onClickListener);
		item_2.setOnClickListener(onClickListener);
		item_3.setOnClickListener(onClickListener);
		item_4.setOnClickListener(onClickListener);
		item_5.setOnClickListener(onClickListener);
		item_6.setOnClickListener(onClickListener);
		item_7.setOnClickListener(onClickListener);
		item_8.setOnClickListener(onClickListener);
		tn_man_say_hi_btn_1 = (TextView)findViewById(R.id.tn_man_say_hi_btn_1);
		tn_man_say_hi_btn_2 = (TextView)findViewById(R.id.tn_man_say_hi_btn_2);
		tn_man_say_hi_btn_1.setOnClickListener(onClickListener);
		tn_man_say_hi_btn_2.setOnClickListener(onClickListener);
	}
	
	/**
	 * Draws random positions, skipping repeats, until eight distinct ones are held, so data must
	 * have at least eight entries for the loop to end; with 21 entries, draws of 3, 3, 7 keep 3
	 * and 7 and go on.
	 */
	private ArrayList<Integer> getRandomIndexes(){
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		int size = data.size();
		int s = 0;
		do {
			int index = random.nextInt(size);
			// A repeat is dropped without counting, so s counts only distinct indexes.
			if(indexes.contains(index))continue;
			indexes.add(index);
			s++;
		} while (s < 8);
		return indexes;
	}
	
	private void refreshSayHiView() {
		ArrayList<Integer> indexes = getRandomIndexes();
		item_1.setText(data.get(indexes.get(0)));
		item_2.setText(data.get(indexes.get(1)));
		item_3.setText(data.get(indexes.get(2)));
		item_4.setText(data.get(indexes.get(3)));
		item_5.setText(data.get(indexes.get(4)));
		item_6.setText(data.get(indexes.get(5)));
		item_7.setText(data.get(indexes.get(6)));
		item_8.setText(data.get(indexes.get(7)));
		// Rebuilt in the same order as the indexes, keeping showItems in step with the labels just
		// set.
		showItems.clear();
		for (Integer integer : indexes) {
			showItems.add(data.get(integer));
		}
	}

	@Override
	protected void onViewClicked(View v) {
		switch (v.getId()) {
		case R.id.item_1:onItemClicked(1);break;
		case R.id.item_2:onItemClicked(2);break;
		case R.id.item_3:onItemClicked(3);break;
		case R.id.item_4:onItemClicked(4);break;
		case R.id.item_5:onItemClicked(5);break;
		case R.id.item_6:onItemClicked(6);break;
		case R.id.item_7:onItemClicked(7);break;
		case R.id.item_8:onItemClicked(8);break;
		case R.id.tn_man_say_hi_btn_1:onBtn1Clicked();break;
		case R.id.tn_man_say_hi_btn_2:onBtn2Clicked();break;
		}
	}

	
	/**
	 * Toggles between phrase mode and writing mode, deciding by the button's current label and
	 * then swapping both labels.
	 */
	private void onBtn2Clicked() {
		String btnText = (String)tn_man_say_hi_btn_2.getText();
		// Label is the write-it-myself text: hide the phrases and show the edit box.
		if(btn2Text_1.endsWith(btnText)){
			tn_man_say_hi_select_items.setVisibility(View.GONE);
			tn_man_say_hi_edit_view.setVisibility(View.VISIBLE);
			tn_man_say_hi_btn_1.setText(btn1Text_2);
			tn_man_say_hi_btn_2.setText(btn2Text_2);
		}else if(btn2Text_2.equals(btnText)){
			tn_man_say_hi_select_items.setVisibility(View.VISIBLE);
			tn_man_say_hi_edit_view.setVisibility(View.GONE);
			tn_man_say_hi_btn_1.setText(btn1Text_1);
			tn_man_say_hi_btn_2.setText(btn2Text_1);
		}
	}

	/**
	 * In phrase mode this button draws a fresh set; in writing mode it sends the typed text.
	 */
	private void onBtn1Clicked() {
		String btnText = (String)tn_man_say_hi_btn_1.getText();
		if(btn1Text_1.endsWith(btnText)){
			onOtherItemBtnClicked();
		}else if(btn1Text_2.equals(btnText)){
			onSendEditTextBtnClicked();
		}
	}
	
	private void onSendEditTextBtnClicked() {
		String sendText = tn_man_say_hi_edit.getText().toString();
		// Text of five or fewer characters after trimming is refused, e.g. 你好你好你 (5) gets the
		// toast; six or more is sent.
		if(sendText.trim().length() <= 5){
			toastString("请写5个字以上的信息。");
		}else{
			sendMessage(sendText);
			tn_man_say_hi_view.setVisibility(View.GONE);
		}
	}

	private void onOtherItemBtnClicked() {
		refreshSayHiView();
	}

	private void onItemClicked(int itemIndex) {
		// Newline removed so the sent phrase is one line, e.g. 我很喜\n欢你 becomes 我很喜欢你.
		String itemText = showItems.get(itemIndex - 1).replace("\n", "").trim();
		sendMessage(itemText);
		// The panel closes whether or not the send succeeded.
		tn_man_say_hi_view.setVisibility(View.GONE);
	}
	
	private void sendMessage(String msg){
		StringBuilder builder = new StringBuilder();
		// Content is the sender's display name, a fixed greeting line, a newline, then the chosen
		// text.
		builder.append(session.getDisplayName())
			.append("向你打了个招呼，他说：")
			.append("\n")
			.append(msg);
		String messageContent = builder.toString();
		Message message = new Message();
		message.setSenderId(session.getUsrId());
		message.setSenderName(session.getDisplayName());
		message.setContent(messageContent);
		message.setReceiverId(contact.getUsrId());
		message.setReceiverName(contact.getNetname());
		message.setSysTime(System.currentTimeMillis());
		// With no network the message is dropped, not queued for later, and only a failure toast
		// is shown.
		if(NetworkUtils.isAvailable(activity)){
			QueueSendEmailUtil.sendEmail(message);
			showToast("成功的向"+contact.getNetname()+"打了个招呼。");
		}else{
			showToast("失败，您的网络不可用。");
		}
	}
	
	/**
	 * Flips the panel between shown and gone; initView must have run so the view is not null.
	 */
	public void show() {
		if(tn_man_say_hi_view.getVisibility() == View.GONE){
			tn_man_say_hi_view.setVisibility(View.VISIBLE);
		}else{
			tn_man_say_hi_view.setVisibility(View.GONE);
		}
	}
	
}
