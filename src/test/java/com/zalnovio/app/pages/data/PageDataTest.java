/*
 * Builds each sample page's data through PagesRegistery.createPageData from the app's pages JSON,
 * then checks for each page type its parsed fields and its feed loads: the first items, the next
 * page and refreshes. loadApp runs before every test: it resets Backend, fetches the service map
 * and registers the page types. It fetches the app's pages only once for the class and keeps them
 * in the static sPages. The initial, next and refresh helpers each start one load and block until
 * its Answer callback has run.
 */
package com.zalnovio.app.pages.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnovio.app.AppRun;
import com.zalnovio.app.PagesRegistery;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.pages.aboutus.data.IAboutUsPageData;
import com.zalnovio.app.pages.audio.data.IAudioPageData;
import com.zalnovio.app.pages.blog.data.IBlogPageData;
import com.zalnovio.app.pages.events.data.IEventsPageData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;
import com.zalnovio.app.pages.photos.data.IPhotosPageData;
import com.zalnovio.app.pages.reports.data.IReportsPageData;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;
import com.zalnovio.app.pages.video.data.IVideoPageData;
import com.zalnovio.backend.Backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each page of the backend stand-in's sample app built by PagesRegistery.createPageData from the
 * AMS that the stand-in serves, and its feed loaded from the stand-in's CMS services, page by page.
 */
@RunWith(RobolectricTestRunner.class)
public class PageDataTest {

	/**
	 * App id sent, with version 1.0, as the AMS_APP_GET parameters.
	 */
	private static final String APP_ID = "8d1dc5e3-90ae-4109-910f-846f8515f5c7";

	/** The sample app's pages, as AMS_APP_GET answers them (once for the class) */
	private static String sPages;

	/**
	 * Before each test, Backend.reset runs, then the service map fetch, which is waited for by
	 * counting answers, then the page types are registered with the application context.
	 */
	@Before
	public void loadApp() throws Exception {
		Backend.reset();
		// The CMS services need the service map's entries, the data classes the sample app's AMS.
		final List<Object> answers = new ArrayList<Object>();
		// The same callback serves both fetches; each answer, a result or an error message, is
		// appended, so the list's size shows which fetch has answered.
		CallBack<JSONObject> answer = new CallBack<JSONObject>() {
			public void success(JSONObject result) {
				answers.add(result);
			}

			public void fail(String errorMsg) {
				answers.add(errorMsg);
			}
		};
		Injector.getInstance().inject(IServiceMap.class).getServiceMap(Backend.serviceMapUrl(), answer);
		// Exactly one answer, the service map's, ends this wait.
		AppRun.until("the service map", () -> answers.size() == 1);
		PagesRegistery.getInstance().registerPages(RuntimeEnvironment.getApplication());
		// Only the first test of the class fetches the app; later tests reuse sPages, which stays
		// set across test instances because it is static.
		if (sPages == null) {
			JSONObject params = new JSONObject().put("appId", APP_ID).put("appVersion", "1.0");
			Injector.getInstance().inject(IServices.class).executeService("AMS_APP_GET", params, answer, null, 2, null);
			// Two answers now, the service map's and the app's, so the app's is read from index 1.
			AppRun.until("the AMS", () -> answers.size() == 2);
			// Kept as text rather than as the JSONArray: pageJson parses it anew on each call, so
			// the twitter test's edit to its page JSON never reaches later lookups.
			sPages = ((JSONObject) answers.get(1)).getJSONObject("data").getJSONArray("pages").toString();
		}
	}

	@Test
	public void aboutUs() throws Exception {
		// Feed 0 holds the about-us info; its four items are the address, a multi-line list, HTML
		// kept as markup, and the opening hours.
		IAboutUsPageData page = (IAboutUsPageData) page("About Us");
		IAboutUsPageData.IAboutUsFeedData info = page.getFeed(0);
		assertEquals("Zalnovio Café", info.getName());
		assertEquals("A neighbourhood café and roastery.", info.getAbout());
		assertEquals("hello@zalnovio.example", info.getEmailActionLink());
		assertEquals(4, info.getFeedItemsCount());
		assertEquals("12 Harbour Street, Portsmouth", info.getFeedItem(0).getText());
		assertEquals("Espresso\nSourdough\nCinnamon buns", info.getFeedItem(1).getText());
		assertEquals("<p>Opened in <b>2011</b> by two friends.</p>", info.getFeedItem(2).getText());
		IAboutUsPageData.IAboutUsOpeningDates hours = info.getFeedItem(3).getHours();
		assertFalse(hours.isAlwaysOpen());
		assertEquals("[6, 7]", hours.getOpeningHours().get(1).getDays().toString());
		assertEquals("07:00-18:00", hours.getOpeningHours().get(0).getStartHour() + "-" + hours.getOpeningHours().get(0).getEndHour());
	}

	@Test
	public void blog() throws Exception {
		IBlogPageData.IBlogFeedData feed = ((IBlogPageData) page("News")).getFeed(0);
		assertEquals("Café news", feed.getTitle());
		// The first load brings 25 posts and reports more; the next brings the remaining 2, so the
		// feed holds 27, the last at index 26.
		Answer first = initial(feed);
		assertEquals(25, first.mItems.size());
		assertTrue(first.mHasMore);
		IBlogPageData.IBlogFeedItemData item = feed.getFeedItem(0);
		assertEquals("Café news 1", item.getTitle());
		// The post's HTML is rewritten to open with a full-width image whose media path is
		// resolved against Backend.baseUrl().
		assertTrue(item.getManipulatedHtml().startsWith("<img border=\"0\" width=\"100%\" src=\"" + Backend.baseUrl() + "/files/media/pic-1.png\""));
		// Delta 0: the latitude must parse exactly.
		assertEquals(50.7989, item.getGeo().getLatitude(), 0);
		assertEquals("https://news.zalnovio.example/posts/1", item.getShareInfo().getUrl());
		Answer second = next(feed);
		assertEquals(2, second.mItems.size());
		assertFalse(second.mHasMore);
		assertEquals("Café news 27", feed.getFeedItem(26).getTitle());
	}

	@Test
	public void audio() throws Exception {
		IAudioPageData.IAudioFeedData album = ((IAudioPageData) page("Music")).getFeed(0);
		// Before its tracks load, the cover is the media art service's image of the album.
		assertEquals(Backend.baseUrl() + "/svc/CMS_MEDIA_ART_GET?url=audio-feed-1", album.getImageUrl());
		// Loading the tracks fills in the album's author and replaces the cover with the image
		// file from the feed.
		Answer first = initial(album);
		assertEquals(25, first.mItems.size());
		assertTrue(first.mHasMore);
		assertEquals("The Zalnovio Trio", album.getAuthor());
		assertEquals(Backend.baseUrl() + "/files/media/pic-3.png", album.getImageUrl());
		IAudioPageData.IAudioFeedData.IAudioFeedItemData track = album.getFeedItem(0);
		assertEquals("Session 1", track.getTitle());
		assertEquals(Backend.baseUrl() + "/files/media/track.wav", track.getLink());
		assertEquals("https://shop.zalnovio.example/tracks/1", track.getBuyLink());
		Answer second = next(album);
		assertEquals(2, second.mItems.size());
		assertFalse(second.mHasMore);
		assertEquals("Session 27", album.getFeedItem(26).getTitle());
	}

	@Test
	public void video() throws Exception {
		IVideoPageData page = (IVideoPageData) page("Videos");
		// The video page shows its feeds in a pager.
		assertEquals(IPageData.FEED_NAVIGATION_PAGER, page.getFeedsNavigation());
		IPageData.ICollectionFeedData<Void, IVideoPageData.IVideoFeedItemData> feed = page.getFeed(0);
		Answer first = initial(feed);
		assertEquals(25, first.mItems.size());
		assertTrue(first.mHasMore);
		// The channel reports its total of 27 while only 25 are loaded; getFeedItemsCount reaches
		// 27 only after next.
		assertEquals(27, feed.getItemsCountInChannel());
		IVideoPageData.IVideoFeedItemData video = feed.getFeedItem(0);
		assertEquals("Barista school 1", video.getVideoTitle());
		assertEquals("1:05", video.getVideoDuration());
		assertEquals(101, video.getNumberOfViews());
		assertEquals(2, next(feed).mItems.size());
		assertEquals(27, feed.getFeedItemsCount());
	}

	@Test
	public void photos() throws Exception {
		IPhotosPageData.IPhotosFeedData album = ((IPhotosPageData) page("Photos")).getFeed(0);
		Answer first = initial(album);
		assertEquals(25, first.mItems.size());
		assertTrue(first.mHasMore);
		assertEquals("Our café", album.getAlbumName());
		// The album's total is 27 while the first load holds 25.
		assertEquals(27, album.getTotalPhotosNum());
		assertEquals("photo-1", album.getFeedItem(0).getPhotoId());
		Answer second = next(album);
		assertEquals(2, second.mItems.size());
		assertFalse(second.mHasMore);
	}

	@Test
	public void events() throws Exception {
		IEventsPageData.IEventsFeedData feed = ((IEventsPageData) page("Events")).getFeed(0);
		assertEquals("Upcoming", feed.getChannel().getTitle());
		Answer first = initial(feed);
		// Events load ten at a time: 10 and then 2 give the 12 items of getItems.
		assertEquals(10, first.mItems.size());
		assertTrue(first.mHasMore);
		IEventsPageData.IEventsFeedItemData event = feed.getFeedItem(0);
		assertEquals("Tasting evening 1", event.getTitle());
		assertEquals("Portsmouth", event.getVenue().getCity());
		assertTrue(event.getVenue().hasGPSMapLocation());
		assertEquals("https://tickets.zalnovio.example/1", event.getTicketUrl());
		assertEquals("Zalnovio Café", event.getOwner().getName());
		Answer second = next(feed);
		assertEquals(2, second.mItems.size());
		assertFalse(second.mHasMore);
		assertEquals(12, feed.getItems().size());
	}

	@Test
	public void twitter() throws Exception {
		ITwitterPageData page = (ITwitterPageData) page("Twitter");
		ITwitterPageData.ITwitterFeedData user = page.getFeed(0);
		Answer first = initial(user);
		assertEquals(25, first.mItems.size());
		assertTrue(first.mHasMore);
		assertEquals("Zalnovio Café", user.getUser().getName());
		assertEquals(1200, user.getUser().getTotalFollowers());
		assertEquals("Harbour Bakery", user.getFeedItem(1).getRetweeterName());
		assertEquals(2, next(user).mItems.size());
		// A refresh asks again from the first tweet and keeps that page
		assertEquals(25, refresh(user).mItems.size());
		// The refresh replaced the 27 loaded tweets, 25 plus 2, with its own 25 instead of adding
		// to them.
		assertEquals(25, user.getFeedItemsCount());
		// A search feed, its tweets under "results"
		ITwitterPageData.ITwitterFeedData search = page.getFeed(1);
		assertEquals(ITwitterPageData.ITwitterFeedData.TYPE_QUERY, search.getType());
		assertEquals(25, initial(search).mItems.size());
		assertEquals("zalnovio", search.getFeedItem(0).getUser().getAccountName());
		// The page opened for a tweet's @user: this page's data holding only the new feed
		JSONObject json = pageJson("Twitter");
		// Layout 1 set in this copy's meta shows in the clone, so cloneData keeps the page's
		// layout and label and swaps the feeds.
		json.getJSONObject("meta").put("pageLayout", 1);
		// createFeed builds a user feed for the account, and the clone of the newly built page
		// holds it at index 0.
		ITwitterPageData clone = ((ITwitterPageData) PagesRegistery.getInstance().createPageData(json)).cloneData(page.createFeed(ITwitterPageData.ITwitterFeedData.TYPE_USER, "harbour"));
		assertEquals(1, clone.getLayout());
		assertEquals("Twitter", clone.getLabel());
		assertEquals("harbour", clone.getFeed(0).getUser().getAccountName());
	}

	@Test
	public void facebook() throws Exception {
		IFacebookPageData.IFacebookFeedData feed = ((IFacebookPageData) page("Facebook")).getFeed(0);
		Answer first = initial(feed);
		assertEquals(25, first.mItems.size());
		assertTrue(first.mHasMore);
		assertEquals("Zalnovio Café", feed.getHeader().getTitle());
		assertEquals(1543, feed.getHeader().getLikesCount());
		assertEquals(Backend.baseUrl() + "/files/media/pic-4.png", feed.getFeedItem(1).getPicture());
		assertEquals("https://video.zalnovio.example/watch/1", feed.getFeedItem(2).getVideoUrl());
		assertEquals(2, next(feed).mItems.size());
		// The first post's comments, ten at a time, and its likes
		IFacebookPageData.IFacebookFeedItemData post = feed.getFeedItem(0);
		// A post is itself a feed of its comments, loaded ten at a time: 10 and then 2 of its 12.
		Answer comments = initial(post);
		assertEquals(10, comments.mItems.size());
		assertTrue(comments.mHasMore);
		assertEquals("Comment 1 on post 1", post.getFeedItem(0).getCommentMessage());
		assertEquals(12, post.getCommentsCount());
		assertFalse(next(post).mHasMore);
		// A refresh asks again from the first comment
		assertEquals(10, refresh(post).mItems.size());
		assertEquals("Comment 1 on post 1", post.getFeedItem(0).getCommentMessage());
		// One-element array so the lambda can write the count; -1 marks that no answer has come
		// yet, since a real count is zero or more.
		int[] likes = { -1 };
		post.serviceGetLikesCount(count -> likes[0] = count);
		AppRun.until("the likes", () -> likes[0] >= 0);
		assertEquals(11, likes[0]);
	}

	@Test
	public void loyaltyCards() throws Exception {
		ILoyaltyCardsPageData.ILoyaltyCardsFeedData feed = ((ILoyaltyCardsPageData) page("Loyalty Cards")).getFeed(0);
		Answer first = initial(feed);
		// The 25 cards of the first page less a hidden card never punched and one not valid yet
		assertEquals(23, first.mItems.size());
		assertTrue(first.mHasMore);
		ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData card = feed.getFeedItem(1);
		assertEquals("card-4", card.getId());
		assertEquals(8, card.getSlotsArray().size());
		// Slot 7, the last of 8, is the freebie slot.
		assertEquals(ILoyaltyCardsPageData.SLOT_TYPE_FREEBIE, card.getSlotsArray().get(7).getSlotType());
		assertEquals("Free coffee", card.getSlotsArray().get(7).getFreebieName());
		Answer second = next(feed);
		assertEquals(3, second.mItems.size());
		assertFalse(second.mHasMore);
	}

	@Test
	public void feedFailureKeepsLoadedItems() throws Exception {
		IBlogPageData.IBlogFeedData feed = ((IBlogPageData) page("News")).getFeed(0);
		// With the service refused, the callback still runs, with null items and no further pages.
		Backend.refuse("CMS_FEEDS_GET", 500);
		Answer failed = initial(feed);
		assertNull(failed.mItems);
		assertFalse(failed.mHasMore);
		// Lifting the refusal lets the same feed load its 25 items.
		Backend.refuse("CMS_FEEDS_GET", 0);
		assertEquals(25, initial(feed).mItems.size());
		Backend.refuse("CMS_FEEDS_GET", 500);
		// A refresh that fails answers null but leaves the 25 items already held, as
		// getFeedItemsCount shows.
		Answer answer = new Answer();
		feed.refreshFeedItems(answer);
		assertNull(answer.await().mItems);
		assertEquals(25, feed.getFeedItemsCount());
	}

	@Test
	public void reports() throws Exception {
		IReportsPageData.IReportFeedData report = ((IReportsPageData) page("Feedback")).getFeed(0);
		// The report feed is a form read from the page JSON alone: its id, button, success message
		// and nine controls need no load call.
		assertEquals("reports-form-1", report.getId());
		assertEquals("Send", report.getPostButton().getCaption());
		assertEquals("Thank you for your feedback!", report.getSuccessMessage());
		List<IReportsPageData.IReportFeedData.IReportControl> controls = report.getControlsList();
		assertEquals(9, controls.size());
		assertTrue(controls.get(0).isMandatory());
		assertEquals("latte", controls.get(5).getItems().get(1).getValue());
	}

	/**
	 * @return The data of the sample app's page with that label, built by the registry
	 */
	private static IPageData page(String label) throws Exception {
		// Builds new data from the JSON on each call, then checks the label so that a mismatched
		// lookup fails here.
		IPageData data = PagesRegistery.getInstance().createPageData(pageJson(label));
		assertEquals(label, data.getLabel());
		return data;
	}

	/**
	 * Parses sPages anew on each call, so callers may edit the returned object; it returns the
	 * first page with the label and fails the test when none matches.
	 */
	private static JSONObject pageJson(String label) throws Exception {
		JSONArray pages = new JSONArray(sPages);
		for (int i = 0; i < pages.length(); i++) {
			if (label.equals(pages.getJSONObject(i).getString("label"))) {
				return pages.getJSONObject(i);
			}
		}
		throw new AssertionError("no page " + label);
	}

	/** One answer of a feed load */
	@SuppressWarnings("rawtypes")
	private static class Answer implements IPageData.IPageFeedData.IPageFeedCallback {
		/**
		 * Items of the answer; null when the load failed, as feedFailureKeepsLoadedItems shows.
		 */
		private List mItems;
		private boolean mHasMore;
		/**
		 * Set last in getFeedItemsResult; await polls it until the callback has run.
		 */
		private boolean mDone;

		@Override
		public void getFeedItemsResult(Object thisFeed, List items, boolean hasMoreItems) {
			mItems = items;
			mHasMore = hasMoreItems;
			mDone = true;
		}

		/**
		 * Each Answer serves one load: mDone is never cleared, so a reused instance would return
		 * at once.
		 */
		Answer await() {
			AppRun.until("the feed's items", () -> mDone);
			return this;
		}
	}

	/**
	 * Starts the feed's first load with a new Answer and waits for it; the raw IPageFeedData type
	 * lets one helper serve every feed type.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Answer initial(IPageData.IPageFeedData feed) {
		Answer answer = new Answer();
		feed.getFeedInitialItems(answer);
		return answer.await();
	}

	/**
	 * Same as initial but through refreshFeedItems, which the tests show reloads from the first
	 * item.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Answer refresh(IPageData.IPageFeedData feed) {
		Answer answer = new Answer();
		feed.refreshFeedItems(answer);
		return answer.await();
	}

	/**
	 * Same pattern for the page after the items already loaded.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Answer next(IPageData.IPageFeedData feed) {
		Answer answer = new Answer();
		feed.getFeedNextItems(answer);
		return answer.await();
	}
}
