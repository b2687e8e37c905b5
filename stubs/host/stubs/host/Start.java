// The start command's host (see README): launches the app's launcher activity under Robolectric
// with the host set up, waits for the store to load, prints the texts on screen and writes a
// screenshot. Run by `mvn test -Dtest=Start`; not a test of the suite.
package stubs.host;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Gallery;

import com.pf.inktera.activities.store.BookstoreActivity;
import com.welbelor.model.Title;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		Host.setUp();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<BookstoreActivity> controller = Robolectric.buildActivity(BookstoreActivity.class, launch);
		final View root = controller.setup().visible().get().getWindow().getDecorView();
		boolean loaded = Host.waitFor(() -> Host.texts(root).size() > 8 && !loading(root), 30000);

		System.out.println("== The store on screen" + (loaded ? "" : " (still loading)") + ":");
		for (String text : Host.texts(root)) {
			System.out.println("  " + text);
		}
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File png = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== The featured gallery's covers:");
		Gallery gallery = Host.find(root, Gallery.class);
		for (int i = 0; gallery != null && i < gallery.getCount(); i++) {
			System.out.println("  " + ((Title) gallery.getItemAtPosition(i)).name);
		}
		System.out.println("== Screenshot written to " + png);
		assertTrue(loaded);
	}

	private static boolean loading(View root) {
		return root.findViewById(com.pf.bruno.R.id.loading) != null && root.findViewById(com.pf.bruno.R.id.loading).isShown();
	}
}
