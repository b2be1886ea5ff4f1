/*
 * Exercises member screens against accounts made with register and a session set by login. It
 * covers recommended lists and grids in MenuActivity, search conditions, the visitor, favourite,
 * black and wink lists, and a member's photo gallery. Results that load after setup are awaited
 * with waitFor and checked with shows, which takes a list view and an account. Several tests also
 * read the server through NetAccess, or the app's local lists through ValravikUtil and Permission,
 * so a change is checked both on screen and behind it.
 */
package com.valravik.members;

import static com.valravik.Support.confirm;
import static com.valravik.Support.contact;
import static com.valravik.Support.contextItem;
import static com.valravik.Support.login;
import static com.valravik.Support.register;
import static com.valravik.Support.shows;
import static com.valravik.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.activity.MemberListActivity;
import com.valravik.activity.MemberViewActivity;
import com.valravik.activity.MemberViewFlipper;
import com.valravik.activity.MenuActivity;
import com.valravik.activity.SearchActivity;
import com.valravik.activity.WinkViewForFemaleActivity;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.factory.AppFactory;
import com.valravik.factory.Permission;
import com.valravik.net.NetAccess;
import com.valravik.utils.ValravikUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Members: recommended, search, visitors/favourites/black list, a member's photos and buttons, winks. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {
	/**
	 * Returns the GridView found as the first child of recommend_container's first child. Returns
	 * null when that child is not a ViewGroup holding a GridView.
	 */
	private static GridView recommendGrid(Activity menu) {
		View first = ((ViewGroup) menu.findViewById(R.id.recommend_container)).getChildAt(0);
		return first instanceof ViewGroup && ((ViewGroup) first).getChildAt(0) instanceof GridView
				? (GridView) ((ViewGroup) first).getChildAt(0) : null;
	}

	/**
	 * The flags go in as "see_avatar" and "pic_index"; in galleryOpensAtThePhotoTapped, true and 1
	 * open the album on the second photo.
	 */
	private static MemberViewActivity memberView(Contact contact, boolean seeAvatar, int picIndex) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberViewActivity.class);
		intent.putExtra("contact", contact).putExtra("see_avatar", seeAvatar).putExtra("pic_index", picIndex);
		return Robolectric.buildActivity(MemberViewActivity.class, intent).setup().get();
	}

	@Test
	public void recommendedShowsOppositeGenderInListAndGrid() throws Exception {
		// Only the woman gets an "about" value; the extra man from the next line, like the
		// logged-in man, must not show among the women.
		final Account woman = register("1", "netname", "小红", "about", "你好");
		register("2");
		login(register("2"));
		final MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// menu_button_2 shows the recommended panel, awaited here through recommendlist_list.
		menu.findViewById(R.id.menu_button_2).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return menu.findViewById(R.id.recommendlist_list) != null
						&& shows((AdapterView<?>) menu.findViewById(R.id.recommendlist_list), woman);
			}
		});
		// top_bar_button_return switches between list and grid, and each switch waits for the
		// woman to show again.
		menu.findViewById(R.id.top_bar_button_return).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows(recommendGrid(menu), woman);
			}
		});
		GridView grid = recommendGrid(menu);
		for (int i = 0; i < grid.getCount(); i++)
			assertTrue(((Contact) grid.getItemAtPosition(i)).isFemale());
		// back to the list, whose footer still sat in the first list, and to the grid again
		menu.findViewById(R.id.top_bar_button_return).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows((AdapterView<?>) menu.findViewById(R.id.recommendlist_list), woman);
			}
		});
		menu.findViewById(R.id.top_bar_button_return).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows(recommendGrid(menu), woman);
			}
		});
		// "load more", also past the last page, ends with the button ready again
		View more = ((View) recommendGrid(menu).getParent()).findViewById(R.id.add_more_btn);
		final TextView label = (TextView) ((ViewGroup) more).getChildAt(1);
		// Each tap must end with the label back at "加载更多" before the next tap.
		for (int tap = 0; tap < 10; tap++) {
			more.performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "加载更多".equals(label.getText().toString());
				}
			});
		}
	}

	@Test
	public void searchReopensWithTheGenderChosenBefore() throws Exception {
		login(register("2"));
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// radioButtonBoy is stored as gender 2 in the search condition, the value register gets
		// for men in these tests.
		search.findViewById(R.id.radioButtonBoy).performClick();
		search.findViewById(R.id.search_button).performClick();
		SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
		assertTrue(((RadioButton) again.findViewById(R.id.radioButtonBoy)).isChecked());
		assertEquals(2, AppFactory.getSearchCondition(AppFactory.getSession()).getGender().intValue());
	}

	@Test
	public void searchConditionNarrowsRecommended() throws Exception {
		// Only tall meets the 188 minimum among the women; the 190 account is male and is excluded
		// by gender anyway.
		final Account tall = register("1", "height", "188");
		Account small = register("1", "height", "150");
		register("2", "height", "190");
		login(register("2"));
		AppFactory.toggleRecommendStatusMark();
		final MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(R.id.menu_button_2).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return recommendGrid(menu).getCount() > 0;
			}
		});
		menu.findViewById(R.id.top_bar_button_search).performClick();
		// This same request intent is handed back with the result below.
		Intent request = shadowOf(menu).getNextStartedActivity();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
		AutoCompleteTextView minHeight = (AutoCompleteTextView) search.findViewById(R.id.search_min_height_view);
		minHeight.performClick();
		// The position is worked out from SearchActivity.heightStart and the target 188, plus one.
		// It goes straight to the listener without a real item view.
		minHeight.getOnItemClickListener().onItemClick(null, null, 188 - SearchActivity.heightStart + 1, 0);
		search.findViewById(R.id.search_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		// receiveResult delivers SearchActivity's result intent to MenuActivity as the answer to
		// that request.
		shadowOf(menu).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows(recommendGrid(menu), tall);
			}
		});
		GridView grid = recommendGrid(menu);
		assertFalse(shows(grid, small));
		// Each shown contact must be female with height at least 188, so small at 150 cannot
		// appear.
		for (int i = 0; i < grid.getCount(); i++) {
			Contact shown = (Contact) grid.getItemAtPosition(i);
			assertTrue(shown.isFemale() && shown.getProfile().getHeight() >= 188);
		}
	}

	@Test
	public void openedMemberShowsVisitorInTheirVisitorList() throws Exception {
		final Account host = register("1");
		final Account visitor = register("2", "netname", "访客");
		// Opening the view as the visitor is what leads to the visit; login sets the session and
		// returns the account given to contact.
		memberView(contact(login(visitor), host), false, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The server list is polled until the visit appears, rather than read once.
				return !NetAccess.getVisitList(host, 100, 100, 1, 20).getResult().isEmpty();
			}
		});
		// The session is switched to host before the list is built, so FROM_NEW_VISIT shows host's
		// visitors.
		login(host);
		final MemberListActivity list = Robolectric.buildActivity(MemberListActivity.class,
				new Intent().putExtra("type", MemberListActivity.FROM_NEW_VISIT)).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows((GridView) list.findViewById(R.id.memberListGrid), visitor);
			}
		});
	}

	@Test
	public void favouriteThenUnfavourite() throws Exception {
		final Account me = login(register("2"));
		Account her = register("1");
		final MemberViewActivity view = memberView(contact(me, her), false, 0);
		final TextView button = (TextView) view.findViewById(R.id.memberViewCollectionButton);
		// The buttons are used only after memberViewBottomLayout becomes visible.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.findViewById(R.id.memberViewBottomLayout).getVisibility() == View.VISIBLE;
			}
		});
		// The label goes from collection_action to collection_already and back; each change is
		// awaited before the server's collection list is checked.
		button.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.getString(R.string.collection_already).equals(button.getText().toString());
			}
		});
		assertEquals(her.getUsrId(), NetAccess.getCollectionList(me, 100, 100, 1, 20).getResult().get(0).getUsrId());
		button.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.getString(R.string.collection_action).equals(button.getText().toString());
			}
		});
		assertTrue(NetAccess.getCollectionList(me, 100, 100, 1, 20).getResult().isEmpty());
	}

	@Test
	public void blockMakesChatRefused() throws Exception {
		final Account me = login(register("2"));
		Account her = register("1");
		final Contact contact = contact(me, her);
		final MemberViewActivity view = memberView(contact, false, 0);
		final TextView block = (TextView) view.findViewById(R.id.memberViewBlockButton);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.findViewById(R.id.memberViewBottomLayout).getVisibility() == View.VISIBLE;
			}
		});
		block.performClick();
		// The block waits on a confirmation dialog, answered by confirm().
		confirm();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.getString(R.string.block_already).equals(block.getText().toString());
			}
		});
		// The block is in effect in allowChat before the chat button is tried.
		assertFalse(ValravikUtil.allowChat(AppFactory.getSession(), contact));
		view.findViewById(R.id.memberViewChatButton).performClick();
		// Chat is refused with the can_not_wink_for_block toast, and no activity starts.
		assertEquals(view.getString(R.string.can_not_wink_for_block), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(view).getNextStartedActivity());
	}

	@Test
	public void blackListRemovesByLongPress() throws Exception {
		Account me = login(register("2"));
		final Account her = register("1");
		// The block is set both on the server and in the app's local black list before the list
		// screen opens.
		NetAccess.setBlack(me, her.getUsrId(), 1);
		ValravikUtil.addUidToBlackList(her.getUsrId());
		final MemberListActivity list = Robolectric.buildActivity(MemberListActivity.class,
				new Intent().putExtra("type", MemberListActivity.FROM_BLACK_LIST)).setup().get();
		final GridView grid = (GridView) list.findViewById(R.id.memberListGrid);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows(grid, her);
			}
		});
		// The context item from contextItem is passed straight to onContextItemSelected, and the
		// removal dialog is answered by confirm().
		list.onContextItemSelected(contextItem(4, 0));
		confirm();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getCount() == 0;
			}
		});
		// After the removal, chat is allowed again and the server's black list is empty.
		assertTrue(ValravikUtil.allowChat(AppFactory.getSession(), contact(me, her)));
		assertTrue(((List<?>) NetAccess.getBlackList(me, true, 100, 100, 1, 20).getResult()).isEmpty());
	}

	@Test
	public void galleryOpensAtThePhotoTapped() throws Exception {
		Account her = register("1");
		// An 8 by 8 PNG is written to the cache dir and uploaded twice, giving her two photos.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		NetAccess.uploadPhoto(her, file.getPath());
		NetAccess.uploadPhoto(her, file.getPath());
		// seeAvatar true with picIndex 1 opens the album on the second photo: the flipper shows
		// child 1 of 2, and the profile body is hidden.
		final MemberViewActivity view = memberView(contact(login(register("2")), her), true, 1);
		final MemberViewFlipper flipper = (MemberViewFlipper) view.findViewById(R.id.album_original_show);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return flipper.getChildCount() == 2
						&& view.findViewById(R.id.member_view_images_container).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(View.GONE, view.findViewById(R.id.member_view_body).getVisibility());
		// The left arrow moves from child 1 to child 0.
		view.findViewById(R.id.member_view_arrow_left).performClick();
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void winkSentIsListedAndAccepted() throws Exception {
		Account woman = register("1");
		final Account man = register("2", "netname", "眨眼");
		// The wink is sent straight to the server as the man; only the woman's side goes through
		// screens.
		assertTrue(NetAccess.sendWink(man, woman.getUsrId()).getResult());
		login(woman);
		final WinkViewForFemaleActivity winks = Robolectric.buildActivity(WinkViewForFemaleActivity.class).setup()
				.get();
		final GridView grid = (GridView) winks.findViewById(R.id.memberListGrid);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows(grid, man);
			}
		});
		// A real item view from the adapter is passed, so the click handler gets a view rather
		// than null.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		winks.findViewById(R.id.winkViewAcceptButton).performClick();
		// Accepting takes the man off the grid and leaves winkViewNoneText visible, while the
		// server's wink list keeps the entry with getWink equal to 1.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getCount() == 0;
			}
		});
		assertEquals(View.VISIBLE, winks.findViewById(R.id.winkViewNoneText).getVisibility());
		assertEquals(Integer.valueOf(1), NetAccess.getWinkList(woman, 100, 100, 1, 20, 0).getResult().get(0).getWink());
	}

	@Test
	public void blackListMatchesWholeIdsEitherWay() {
		// The plain Activity supplies the context for the message string that Permission returns.
		Activity activity = Robolectric.setupActivity(Activity.class);
		Contact twelve = new Contact(null, 12);
		// Having 112 on the black list does not match contact 12, so ids match whole, not by
		// digits inside them.
		ValravikUtil.addUidToBlackList(112);
		assertNull(Permission.checkBlackListReturnString(activity, twelve));
		// Adding 12 to the blocked list makes the same check return the you_in_ta_blacklist
		// message.
		ValravikUtil.addUidToBlockedList(12);
		assertEquals(activity.getString(R.string.you_in_ta_blacklist),
				Permission.checkBlackListReturnString(activity, twelve));
	}
}
