/*
 * Launches one activity under Robolectric with native graphics, prints a text outline of its
 * visible views and saves a PNG of the screen. The activity comes from the activity system
 * property, or from the package's launch intent when that property is absent. Host.install runs
 * before the activity is built and Host.settle runs after setup. The decor view is measured and
 * laid out at a fixed 480 by 800 before describe walks it, so both the outline and the bitmap use
 * that size.
 */
package com.obtano.akkisingh;


import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host: Robolectric opens the manifest's launcher activity, or the one named
 * by -Dactivity, prints what the screen shows and writes target/screenshot-NAME.png.
 * Run: mvn -q test -Dtest=StartApp [-Dactivity=com.obtano.akkisingh.AndromoAboutActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity", "");
        // getLaunchIntentForPackage gives null when no launcher activity is declared, and
        // getComponent below then throws.
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name);
        // asSubclass throws ClassCastException when the named class is not an Activity, which ends
        // the run before anything is built.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Host.install();
        // setup drives the activity through create, start, postCreate, resume and visible.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.settle();

        StringBuilder out = new StringBuilder("== " + type.getSimpleName() + "\n");
        // The support action bar's title is preferred when one exists; other activities fall back
        // to the window title.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        out.append("title: ").append(title).append('\n');
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs plus layout at the same bounds give every view a size, which both
        // describe's visibility walk and the draw below depend on.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        describe(root, out, "");
        System.out.print(out);

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. If target does not exist
        // there, FileOutputStream throws FileNotFoundException.
        File png = new File("target/screenshot-" + type.getSimpleName() + ".png");
        try (FileOutputStream stream = new FileOutputStream(png)) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Writes one line for each visible view of interest and recurses through children in order, so
     * a hidden or gone view drops its whole subtree. A view is labelled by its resource entry
     * name, or by its content description when it has no usable id. A TextView with text prints as
     * text; a Button is a TextView, so a labelled button prints as text too. For example, a
     * clickable leaf with id play and no text prints "button play".
     */
    private static void describe(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Ids of zero or less, such as NO_ID, are never looked up.
        String id = view.getId() > 0 ? idName(view) : "";
        if (id.isEmpty() && view.getContentDescription() != null) {
            id = view.getContentDescription().toString();
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append("text ").append(id).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageButton || (view.isClickable() && !(view instanceof ViewGroup) && !id.isEmpty())) {
            out.append(indent).append("button ").append(id).append('\n');
        }
        if (view instanceof RecyclerView) {
            out.append(indent).append("list ").append(id).append(": ")
                    .append(((RecyclerView) view).getAdapter() == null ? 0 : ((RecyclerView) view).getAdapter().getItemCount())
                    .append(" rows\n");
            // The deeper indent applies only to this list's subtree. indent is a parameter, so the
            // list's siblings keep the outer indent.
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out, indent);
            }
        }
    }

    /**
     * getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for ids with no
     * resource entry. Those views get an empty name, and describe falls back to the content
     * description.
     */
    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
