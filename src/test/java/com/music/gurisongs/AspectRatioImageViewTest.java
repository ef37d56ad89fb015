/*
 * Builds AspectRatioImageViews from attribute sets in a Robolectric activity. It checks their
 * measured sizes under AT_MOST and UNSPECIFIED specs, both with and without an ancestor that caps
 * the width.
 */
package com.music.gurisongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AspectRatioImageView sizes itself from its XML attributes, read through R.styleable. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Every view shows a 200×100 drawable, giving a 2:1 ratio; passing a cap ratio also ties the
     * view to an ancestor with the id recycler.
     */
    private AspectRatioImageView view(String keep, String... capAttributes) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.keepRatio, keep);
        if (capAttributes.length > 0) {
            attrs.addAttribute(R.attr.parentId, "@id/recycler")
                    .addAttribute(R.attr.parentWidthRatio, capAttributes[0]);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Both dimensions are AT_MOST, so the view may come out smaller than the given bounds.
     */
    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void bothFlagsScaleUniformlyInsideTheSpec() {
        // Under 300×300 AT_MOST the width is 300 and 300 / 2 = 150 high, which fits under the
        // bound.
        AspectRatioImageView view = view("width|height");
        measure(view, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // In a vertical scroll view the height is UNSPECIFIED: the width alone sets the scale.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void widthFlagSetsTheHeightFromTheWidth() {
        AspectRatioImageView view = view("width");
        view.setPadding(0, 5, 0, 5);
        // A width of 300 gives an image 150 high plus 10 of padding, 160 in all, which exceeds the
        // 40 AT_MOST height: only the width sets the size.
        measure(view, 300, 40);
        assertEquals(160, view.getMeasuredHeight());
    }

    @Test
    public void ancestorWithTheGivenIdCapsTheWidth() {
        AspectRatioImageView view = view("width|height", "0.5");
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.addView(view);
        // The 400-wide ancestor at ratio 0.5 caps the width at 200, so the height is 100.
        activity.setContentView(ancestor, new ViewGroup.LayoutParams(400, 800));
        measure(view, 300, 300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // With another id, no ancestor matches and the width returns to the spec's 300.
        ancestor.setId(R.id.seekbar);
        measure(view, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
    }
}
