package com.valravik.moods;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.valravik.R;
import com.valravik.activity.MenuActivity;
import com.valravik.activity.MoodDetailsActivity;
import com.valravik.activity.WriteMoodActivity;
import com.valravik.domain.Account;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.stub.ApiServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpShotsMoods {
	@Test
	public void shots() throws Exception {
		ApiServer.ensureRunning();
		Account a = NetAccess.register("shot" + System.nanoTime() + "@t", "pw", "1").getResult();
		Account b = NetAccess.register("shot" + System.nanoTime() + "@t", "pw", "2").getResult();
		long id = NetAccess.postMiniblog(a, "周末去爬山{3.gif}").getResult();
		NetAccess.replyMood(b, String.valueOf(id), String.valueOf(a.getUsrId()), "带上我一起");
		AppFactory.saveSession(b);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(R.id.menu_button_3).performClick();
		for (int i = 0; i < 40; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
		save("feed", menu);
		ListView any = (ListView) menu.findViewById(R.id.tn_mood_any);
		any.performItemClick(any.getAdapter().getView(0, null, any), 0, 0);
		Intent it = shadowOf(menu).getNextStartedActivity();
		MoodDetailsActivity d = Robolectric.buildActivity(MoodDetailsActivity.class, it).setup().get();
		for (int i = 0; i < 40; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
		save("details", d);
		ListView rl = (ListView) d.findViewById(R.id.mood_details_reply_list);
		rl.getAdapter().getView(0, null, rl).findViewById(R.id.reply_btn).performClick();
		Intent w = shadowOf(d).getNextStartedActivity();
		System.out.println("W " + w.getExtras());
		save("write", Robolectric.buildActivity(WriteMoodActivity.class, w).setup().get());
	}

	private void save(String name, Activity a) throws Exception {
		View view = a.getWindow().getDecorView();
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File("/tmp/moods/" + name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
