/*
 * Base for the app's Robolectric tests: before each test a local portal serves the files of a
 * fresh temporary folder, the test writes XML feeds into it, launches the app through SplashScreen
 * and drives MainActivity. Helpers that open something wait through await, which runs the app with
 * Host.runUntil until a condition holds or fails the test. Feed files may be rewritten mid-test,
 * so later loads read the new content.
 */
package ua.renvato;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ua.renvato.host.Host;
import ua.renvato.portal.PortalServer;

/** Serves each test's own feeds through the portal replacement and starts the app on them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Feed addresses are built on this base, which ends in the same hnd/Android/ path that feed
	 * writes files under.
	 */
	static final String FEEDS = "http://news-portal.example/hnd/Android/";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private PortalServer portal;
	ActivityController<MainActivity> controller;

	@Before
	public void startPortal() throws IOException {
		portal = Host.servePortal(folder.getRoot().toPath());
		// Every test serves the image at img/pic.png, the path the news, banner and match helpers
		// point their pictures at.
		serve("img/pic.png", Files.readAllBytes(Paths.get("stubs/portal/data/img/news1.png")));
	}

	@After
	public void stopPortal() {
		portal.stop();
	}

	/**
	 * Creates missing parent folders so nested names such as news/1.ashx work, and overwrites an
	 * existing file, which lets a test change a feed after the app has read it.
	 */
	void serve(String path, byte[] body) throws IOException {
		Path file = folder.getRoot().toPath().resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, body);
	}

	/** Serves a feed named like the app's, e.g. "News.ashx", holding the given items. */
	void feed(String name, String items) throws IOException {
		// Wraps the items in an XML declaration and a root element, encoded as UTF-8 so the
		// Cyrillic titles keep their bytes.
		serve("hnd/Android/" + name, ("<?xml version=\"1.0\" encoding=\"utf-8\"?><root>" + items + "</root>")
				.getBytes(StandardCharsets.UTF_8));
	}

	/** Serves a feed that breaks off inside an item, so that parsing it fails. */
	void brokenFeed(String name) throws IOException {
		feed(name, "<item>");
	}

	static String news(String title, long date, String link, String img) {
		// The width and height attributes are added only when an image address is given; an empty
		// img stays bare.
		return "<item type=\"news\"><title>" + title + "</title><date>" + date + "</date><link>" + link
				+ "</link><img" + (img.isEmpty() ? "" : " width=\"640\" height=\"360\"") + ">" + img + "</img></item>";
	}

	static String banner(String position, String link, String counter) {
		return "<item type=\"banner\"><position>" + position + "</position><link>" + link
				+ "</link><img width=\"704\" height=\"288\">http://news-portal.example/img/pic.png</img><counter>"
				+ counter + "</counter></item>";
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		assertTrue("the screen did not get there in time", Host.runUntil(done));
	}

	/** Starts the app from SplashScreen, with no splash feed served, and follows its intent into MainActivity. */
	MainActivity launchMain() throws Exception {
		// The splash runs with no splash feed; the test waits for it to finish, then builds
		// MainActivity from the exact intent it started.
		final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		await(() -> splash.isFinishing());
		controller = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
		return controller.get();
	}

	/** Starts the app as launchMain does and waits for the news list and the menu. */
	MainActivity startMain() throws Exception {
		final MainActivity main = launchMain();
		// Waits for both loads: the preloader hidden and the side menu holding more than one
		// child.
		await(() -> main.preloader.getVisibility() == View.GONE && menu(main).getChildCount() > 1);
		return main;
	}

	/** Starts the app with an empty news list and an empty menu. */
	MainActivity startMainOnEmptyFeeds() throws Exception {
		feed("News.ashx", "");
		feed("Menu.ashx", "");
		return startMain();
	}

	static ViewGroup menu(MainActivity main) {
		return (ViewGroup) main.findViewById(R.id.sideMenuLayoutWrap);
	}

	/** The rows of the news list now in the content area. */
	static List<View> rows(MainActivity main) {
		List<View> rows = new ArrayList<View>();
		// The list is looked up by id 1280 and its first child taken as the table; if either is
		// missing the result is an empty list, not an error.
		ViewGroup list = (ViewGroup) main.findViewById(1280);
		ViewGroup table = list == null ? null : (ViewGroup) list.getChildAt(0);
		for (int i = 0; table != null && i < table.getChildCount(); i++) {
			rows.add(table.getChildAt(i));
		}
		return rows;
	}

	/** The screen on top of the overlay stack. */
	static View top(MainActivity main) {
		// main.layout holds one wrapper per open overlay, the last on top; the screen itself is
		// each wrapper's first child.
		return main.layout.isEmpty() ? null : main.layout.get(main.layout.size() - 1).getChildAt(0);
	}

	/** Opens an overlay as the app does and waits until its slide-in ends and its feed is shown. */
	static View open(MainActivity main, String type, String url, int shownId) throws Exception {
		main.addNewLayout(type, url);
		return shown(main, shownId);
	}

	/** Waits until the screen on top has slid in and shows the view that holds its feed. */
	static View shown(MainActivity main, int shownId) throws Exception {
		final View screen = top(main);
		// An x of 0 marks the end of the slide-in; the given view turns visible once the loaded
		// feed is shown.
		await(() -> screen.getX() == 0 && screen.findViewById(shownId).getVisibility() == View.VISIBLE);
		return screen;
	}

	/** Opens an overlay as the app does and waits until its slide-in ends and its spinner is hidden. */
	static View failed(MainActivity main, String type, String url) throws Exception {
		main.addNewLayout(type, url);
		final View screen = top(main);
		// Like open, but waits for the spinner to hide, which is all a failed load changes.
		await(() -> screen.getX() == 0 && screen.findViewById(R.id.preloader).getVisibility() == View.GONE);
		return screen;
	}

	/** Turns the screen to landscape; the manifest leaves that change to MainActivity. */
	void rotate() {
		RuntimeEnvironment.setQualifiers("+land");
		// The new qualifier takes effect only when the configuration change is delivered with the
		// updated resources' configuration.
		controller.configurationChange(new Configuration(controller.get().getResources().getConfiguration()));
	}

	/** Opens the sub menu, taps one of its buttons and waits until that screen shows its feed. */
	static View openFromSubMenu(final MainActivity main, int button) throws Exception {
		main.findViewById(R.id.btn_left).performClick();
		// The button is clicked only after the sub menu's top margin has grown above 0, that is,
		// once it has begun to open.
		await(() -> ((RelativeLayout.LayoutParams) main.findViewById(R.id.subMenuLayout).getLayoutParams()).topMargin > 0);
		main.findViewById(button).performClick();
		return shown(main, R.id.sv);
	}

	/** Midnight of today on this machine's clock, in seconds, as the feeds give days. */
	static long today() {
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		// Milliseconds are not cleared, but the division truncates them; e.g. midnight plus 999 ms
		// gives the same second as midnight.
		return midnight.getTimeInMillis() / 1000;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
