/*
 * Runs under Robolectric and checks the app-wide pieces one test at a time. These are the
 * Application instance and its static context, the About screen's texts and analytics notice, and
 * the preferences fragment attaching with nothing in it. They also include the ratio-keeping image
 * view's measured sizes, the recycler view that drops its adapter, and Glide's decode format.
 * Analytics is set through static calls, so it is turned back off after each test. Activities come
 * from Robolectric controllers, and their views are read directly.
 */
package com.obtano.akkisingh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The Application, About screen, preferences fragment, views and Glide configuration. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Runs after every test so the analytics switch is off again, matching the hidden notice that
     * the About test expects.
     */
    @After
    public void resetAnalytics() {
        Analytics.onDisabled(null);
    }

    @Test
    public void applicationStartsWithItsContext() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        // The static context must be the very instance Robolectric created, not another context.
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
    }

    @Test
    public void aboutScreenShowsTheAppAndUpClosesIt() {
        AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);
        assertEquals("About Akki Singh", about.getSupportActionBar().getTitle());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Build 5.1.1/457", text(about, R.id.build_version));
        assertEquals("Copyright © 2018", text(about, R.id.copyright));
        TextView developer = about.findViewById(R.id.app_developer);
        assertEquals(View.VISIBLE, developer.getVisibility());
        // The developer line must be a Spanned with at least one StyleSpan, and the first bold
        // span must cover exactly the developer's name.
        Spanned spanned = (Spanned) developer.getText();
        StyleSpan[] bold = spanned.getSpans(0, spanned.length(), StyleSpan.class);
        assertEquals("sampledev", spanned.subSequence(spanned.getSpanStart(bold[0]), spanned.getSpanEnd(bold[0])).toString());
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());

        // A home item sent straight to the handler stands in for the Up button; the activity is
        // expected to finish.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void aboutScreenShowsTheAnalyticsNoticeWhileEnabled() {
        // Enabled before the screen is built, because the notice's visibility is read right after
        // creation.
        Analytics.onEnabled();
        AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
    }

    @Test
    public void preferencesFragmentAttachesWithNoPreferences() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment synchronously, so isAdded can be checked on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        // A null screen shows that the fragment loads no preferences.
        assertNull(fragment.getPreferenceScreen());
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawable() {
        // With keepRatio width, an exact width of 300 and a 400x300 drawable, the height is 300 *
        // 300 / 400 = 225, under the AT_MOST limit of 1000.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.keepRatio, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        view.setImageDrawable(new BitmapDrawable(null, Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(225, view.getMeasuredHeight());

        // Keeping both ratios in a vertical list, whose height is unspecified, fills the width.
        AspectRatioImageView both = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.keepRatio, "width|height").build());
        both.setImageDrawable(new BitmapDrawable(null, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        both.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A 200x100 drawable in an exact width of 300 gives a height of 300 * 100 / 200 = 150.
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsRatioParent() {
        // ratioParentId names the toolbar id, which the FrameLayout below takes, so that layout is
        // the ratio parent.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.keepRatio, "width|height")
                .addAttribute(R.attr.ratioParentId, "@id/toolbar")
                .addAttribute(R.attr.parentWidthRatio, "0.5")
                .build();
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.toolbar);
        // The layout params give the parent a size of 400x400; with parentWidthRatio 0.5, the cap
        // is 400 * 0.5 = 200.
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        parent.addView(view);
        view.setImageDrawable(new BitmapDrawable(null, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // The square drawable would fill the exact spec of 400, but the cap holds the width to
        // 200, and the ratio makes the height 200 as well.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        // setup drives the activity to resumed, so its content view exists for the list to join.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        DetachingRecyclerView list = new DetachingRecyclerView(controller.get());
        list.setLayoutManager(new LinearLayoutManager(controller.get()));
        // A one-item adapter is enough to leave something to drop.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        content.addView(list);
        // Idling the main looper lets the attach and first layout run before the removal.
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the view detaches it, after which the adapter must be null.
        content.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is private in Glide, so it is read by reflection; this checks the app-wide
        // Glide setup, not a single request.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is not found.
     */
    private static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
