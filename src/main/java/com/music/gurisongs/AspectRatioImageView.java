package com.music.gurisongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes itself from its drawable's intrinsic proportions, optionally capped by a
 * fraction of an ancestor's size. Padding is excluded while scaling and added back to the final
 * size.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean keepWidthRatio;
    private final boolean keepHeightRatio;

    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Flag bit 0x01 keeps the width ratio and 0x02 the height ratio; a value of 3 sets both,
        // which scales uniformly.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
            defStyle, 0);

        this.keepWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_keepRatio, 0)
            & 0x01) == 0x01;
        this.keepHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_keepRatio, 0)
            & 0x02) == 0x02;
        // No id means no ancestor cap. Both ratios default to 1, and with both at 1 the cap is
        // skipped even when an id is given.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_parentWidthRatio, 1f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_parentHeightRatio, 1f);
        // Recycle only after every attribute has been read; the array must not be used afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Get the padding of the border background.
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // Get the available size inside the padding.
        double widthCeiling = widthSize - (double) hPadding;
        // Ceilings go negative when padding exceeds the spec size, and start from 0 when a spec is
        // UNSPECIFIED with no size.
        double heightCeiling = heightSize - (double) vPadding;

        if (parentId != View.NO_ID && (widthRatio != 1d || heightRatio != 1d)) {

            ViewParent parent = getParent();
            View view = null;

            // Stops at the first ancestor whose id matches; otherwise view ends as the topmost
            // ancestor that is a View (the window root above it is not one).
            while (parent instanceof View) {
                view = (View) parent;
                if (view.getId() == parentId)
                    break;
                parent = view.getParent();
            }

            // Only cap the size when the ancestor with the given id was found.
            if (view != null && view.getId() == parentId) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params != null) {
                    // A positive layout width is used as given; MATCH_PARENT and WRAP_CONTENT are
                    // negative, so the ancestor's last measured size is used instead. Example:
                    // width 1000, ratio 0.5, horizontal padding 20 gives 480.
                    double actualWidth = params.width > 0 ? params.width
                        : view.getMeasuredWidth();
                    double newWidth = (actualWidth * widthRatio) - hPadding;
                    double newHeight = params.height > 0 ? params.height
                        * heightRatio - vPadding : view.getMeasuredHeight()
                        * heightRatio - vPadding;

                    // The cap only tightens a ceiling, never widens it, and non-positive results
                    // are ignored.
                    if (newWidth > 0d && widthCeiling > newWidth)
                        widthCeiling = newWidth;

                    if (newHeight > 0d && heightCeiling > newHeight)
                        heightCeiling = newHeight;
                }
            }
        }

        // Sort out width and height based on the users constraints.

        //// Proportionally set the same scale for all sides
        Drawable d = getDrawable();
        if (d != null) {
            // Uniform scale so the image fits both ceilings. Example: a 200x100 drawable in
            // 300x300 gives min(1.5, 3) = 1.5, so 300x150 plus padding. An UNSPECIFIED side (a
            // scroll view's) sets no ceiling, so the other side alone gives the scale.
            if (keepWidthRatio && keepHeightRatio) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so this falls through to the
                // unchanged measure below.
                if (intrinsicWidth > 0d && intrinsicHeight > 0d) {

                    // Proportionally cap at the boundaries.
                    double xScale = Math.abs(widthCeiling / intrinsicWidth);
                    double yScale = Math.abs(heightCeiling / intrinsicHeight);

                    double scale = heightMode == MeasureSpec.UNSPECIFIED ? xScale
                            : widthMode == MeasureSpec.UNSPECIFIED ? yScale : Math.min(xScale, yScale);

                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    int width = (int) ((intrinsicWidth * scale) + 0.5) + hPadding;
                    int height = (int) ((intrinsicHeight * scale) + 0.5) + vPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

                    return;
                }
            }

            //// Use width to set a height proportionally
            else if (keepWidthRatio) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicWidth > 0d) {
                    // Height follows the width ceiling. Example: ceiling 300 on a 200x100 drawable
                    // gives 150 plus vertical padding. The width spec passes through unchanged.
                    int height = (int) ((widthCeiling * intrinsicHeight / intrinsicWidth) + 0.5) + vPadding;

                    super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

                    return;
                }
            }

            //// Use height to set a width proportionally
            else if (keepHeightRatio) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicHeight > 0d) {
                    // Width follows the height ceiling. The height spec passes through unchanged.
                    int width = (int) ((heightCeiling * intrinsicWidth / intrinsicHeight) + 0.5) + hPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            heightMeasureSpec);

                    return;
                }
            }

            // No change in proportions set thanks for playing
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Go along with whatever they wanted.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
