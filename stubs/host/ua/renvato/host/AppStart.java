// The start, run under Robolectric as the app's host: the portal replacement serves
// stubs/portal/data, the launcher activity SplashScreen runs, the intent it starts opens
// MainActivity, and what the screens show is printed.
package ua.renvato.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ua.renvato.MainActivity;
import ua.renvato.MainNewsListItem;
import ua.renvato.NewsListBanner;
import ua.renvato.R;
import ua.renvato.SplashScreen;

/**
 * Drives the app through its start: every wait goes through Host.runUntil, and the main screen
 * counts as ready once the side-menu wrap's last child is an ExpandableListView and the preloader
 * is gone; menu rows are then built straight from the adapter with a throwaway FrameLayout parent.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.servePortal(Paths.get("stubs/portal/data"));

		final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Host.runUntil(() -> splash.findViewById(R.id.rootSplash).getVisibility() == View.VISIBLE);
		System.out.println("== Splash banner: " + splash._img + " (opens " + splash._link + ")");

		Host.runUntil(() -> splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		final ExpandableListView[] menu = new ExpandableListView[1];
		Host.runUntil(() -> {
			ViewGroup wrap = (ViewGroup) main.findViewById(R.id.sideMenuLayoutWrap);
			View last = wrap.getChildAt(wrap.getChildCount() - 1);
			menu[0] = last instanceof ExpandableListView ? (ExpandableListView) last : null;
			return menu[0] != null && main.preloader.getVisibility() == View.GONE;
		});

		System.out.println("== News");
		ViewGroup list = (ViewGroup) ((ViewGroup) main.findViewById(1280)).getChildAt(0);
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row instanceof NewsListBanner) {
				System.out.println("   [banner " + ((NewsListBanner) row).getUrl() + "]");
			} else if (row instanceof MainNewsListItem) {
				StringBuilder card = new StringBuilder("  ");
				for (int j = 0; j < ((ViewGroup) row).getChildCount(); j++) {
					View v = ((ViewGroup) row).getChildAt(j);
					if (v instanceof TextView) {
						card.append(" ").append(((TextView) v).getText());
					}
				}
				System.out.println(card);
			}
		}

		System.out.println("== Side menu");
		ExpandableListAdapter adapter = menu[0].getExpandableListAdapter();
		FrameLayout parent = new FrameLayout(main);
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			View group = adapter.getGroupView(g, true, null, parent);
			System.out.println("   " + ((TextView) group.findViewById(R.id.textGroup)).getText());
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				View child = adapter.getChildView(g, c, false, null, parent);
				System.out.println("      " + ((TextView) child.findViewById(R.id.textChild)).getText());
			}
		}
	}
}
