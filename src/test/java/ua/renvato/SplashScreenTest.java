/*
 * Covers the ways the splash feed can turn out: no network, an empty feed, a banner whose image
 * does not load, and a broken feed. runSplash is the shared step: it builds the activity, waits
 * until it is finishing and checks that the next started activity is MainActivity. The offline and
 * broken-feed cases also compare the last toast with the matching string resource.
 */
package ua.renvato;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Whatever becomes of the splash feed, the splash goes on to MainActivity. */
public class SplashScreenTest extends AppTest {

	/**
	 * Returns the splash so callers can resolve the string resources their toast checks need.
	 */
	private SplashScreen runSplash() throws Exception {
		final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		await(() -> splash.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		return splash;
	}

	@Test
	public void offlineSkipsTheFeed() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what makes this the offline case; the expected toast is the
		// no-connection text, not the host-failure text checked in failedFeedSaysSoAndGoesOn.
		shadowOf(cm).setActiveNetworkInfo(null);
		SplashScreen splash = runSplash();
		assertEquals(splash.getString(R.string.noInternetConnection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyFeedSkipsTheBanner() throws Exception {
		feed("Splash.ashx", "");
		runSplash();
	}

	@Test
	public void bannerThatFailsToLoadGoesOn() throws Exception {
		feed("Splash.ashx", "<item><link>http://sports-portal.example/promo</link>"
				+ "<img>http://sports-portal.example/img/missing.png</img></item>");
		runSplash();
	}

	@Test
	public void failedFeedSaysSoAndGoesOn() throws Exception {
		brokenFeed("Splash.ashx");
		SplashScreen splash = runSplash();
		assertEquals(splash.getString(R.string.canNotConectToHost), ShadowToast.getTextOfLatestToast());
	}
}
