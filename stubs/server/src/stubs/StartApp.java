/*
 * Starts the app under Robolectric, its host here: the stand-in server serves stubs/server/data,
 * AppsBuilderMain is launched, and what its screen then shows is printed.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galbevo.com.AppsBuilderMain;
import com.galbevo.com.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppsBuilderServer server = new AppsBuilderServer(new File("stubs/server/data"));
		try {
			AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
			List<String> titles = titles(main);
			System.out.println(main.getString(R.string.app_name) + ":");
			for (String title : titles) {
				System.out.println("  " + title);
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * The titles the splash lists, waiting for them; empty when none are shown
	 */
	public static List<String> titles(final Activity a) throws Exception {
		idleUntil(() -> a.findViewById(android.R.id.list) != null && ((ListView) a.findViewById(android.R.id.list)).getAdapter() != null);
		List<String> titles = new ArrayList<String>();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		ListAdapter adapter = list == null ? null : list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/**
	 * Runs the main looper until the condition holds, for up to 10 s; whether it holds
	 */
	public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
		}
		return false;
	}
}
