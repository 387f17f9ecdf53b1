/*
 * Describes one selectable item placed on a circle around the grab control: what it shows
 * (drawable, size, padding, background), which component string it stands for, whether it is
 * premium, and where it sits. Targets come from Builder or, given a "package/class" string, from
 * newInstance. Their views are attached afterwards through setImageView and setDeleteButtonView,
 * which route clicks, long clicks and delete taps to the OnTargetListener. setPosition turns an
 * angle and radius into x/y translations for both views, and moveTo, scale, fadeIn, fadeOut and
 * remove animate those views with the nineoldandroids library.
 */
package com.zenrarex.weatherlocker.ui.widget.grabview;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

public class Target {

    private static final String TAG = LogUtils.makeLogTag(Target.class);

    /**
     * Reserved names in the same "package/class" shape as real components, so newInstance's
     * two-part check accepts them before matching them exactly.
     */
    public static final String DEFAULT_ADD    = "DFT/ADD";
    public static final String DEFAULT_CAMERA = "DFT/CAMERA";
    public static final String DEFAULT_DETAIL = "DFT/DETAIL";
    public static final String DEFAULT_UNLOCK = "DFT/UNLOCK";

    /**
     * Milliseconds shared by fade, scale and move animations, so the shrink and the fade started
     * by remove() end together.
     */
    private static final int ANIMATION_DURATION = 700;

    private static final int DELETE_BUTTON_SHOW_DURATION = 300;

    /**
     * No constructor sets this; it stays 0 until setIndex.
     */
    private int mIndex;
    private Type mType;
    private Drawable mDrawable;
    private int mDrawableSize;
    private int mDrawablePadding;
    private Drawable mBackgroundDrawable;
    private String mComponentName;
    private ImageView mImageView;
    private OnTargetListener mOnTargetListener;
    private ImageView mDeleteButtonView;
    private int mDeleteButtonSize;
    private boolean mIsPremium;

    /**
     * Angle in radians and distance from the centre; setPosition derives mPositionX and mPositionY
     * from them, and those are the translations applied to the views.
     */
    private float mPositionRad;
    private float mPositionRadius;
    private float mPositionX;
    private float mPositionY;

    /**
     * Collects the required type, drawable and size plus optional settings; imageView has no
     * setter, so it reaches the Target as null unless the public field is assigned directly.
     */
    public static class Builder {
        public Type type;
        public final Drawable drawable;
        public final int drawableSize;
        public int drawablePadding = 0;
        public Drawable backgroundDrawable = null;
        public String componentName = null;
        public ImageView imageView = null;
        public OnTargetListener onTargetListener;
        public boolean isPremium = false;

        public Builder(Type type, Drawable drawable, int size) {
            this.type = type;
            this.drawable = drawable;
            this.drawableSize = size;
        }

        public Builder setBackgroundDrawable(Drawable backgroundDrawable) {
            this.backgroundDrawable = backgroundDrawable;
            return this;
        }

        public Builder setComponentName(ComponentName componentName) {
            // Stored in flattened form; for the reserved names, ComponentName("DFT", "UNLOCK")
            // flattens back to "DFT/UNLOCK".
            this.componentName = componentName.flattenToString();
            return this;
        }

        public Builder setComponentName(String componentName) {
            this.componentName = componentName;
            return this;
        }

        public Builder setDrawablePadding(int padding) {
            this.drawablePadding = padding;
            return this;
        }

        public Builder setIsPremium(boolean isPremium) {
            this.isPremium = isPremium;
            return this;
        }

        public Builder setOnTargetListener(OnTargetListener listener) {
            this.onTargetListener = listener;
            return this;
        }

        public Target build() {
            return new Target(this);
        }
    }

    public static enum Type {
        UNLOCK,
        SHORTCUT,
        ADD,
    }

    public interface OnTargetListener {
        public void onTargetClick(Target target);
        public boolean onTargetLongClick(Target target);
        public void onTargetDelete(Target target);
    }

    /**
     * Copies the builder's fields; mIndex and the position fields keep their default of 0 until
     * setIndex and setPosition.
     */
    public Target(Builder builder) {
        mType = builder.type;
        mDrawable = builder.drawable;
        mDrawableSize = builder.drawableSize;
        mDrawablePadding = builder.drawablePadding;
        mBackgroundDrawable = builder.backgroundDrawable;
        mComponentName = builder.componentName;
        mImageView = builder.imageView;
        mIsPremium = builder.isPremium;
        mType = builder.type;
        mOnTargetListener = builder.onTargetListener;
    }

    public Target(String componentName) {
        this(componentName, false);
    }

    /**
     * Leaves type, drawables and views null and sizes 0, so such a target holds only a name and a
     * premium flag until its setters run.
     */
    public Target(String componentName, boolean isPremium) {
        mComponentName = componentName;
        mIsPremium = isPremium;
    }

    public static Target newInstance(Context context, String componentName) {
        // The context becomes the listener only when it implements OnTargetListener; otherwise the
        // target's clicks reach no one until setOnTargetListener is called.
        return newInstance(context, componentName, (context instanceof OnTargetListener) ? (OnTargetListener) context : null);
    }

    public static Target newInstance(Context context, String componentName, OnTargetListener onTargetListener) {
        Target target = null;

        String[] components = TextUtils.split(componentName, "/");
        // Any string that does not split into exactly two parts, such as "a/b/c", yields null.
        if (components.length == 2) {
            final String packageName = components[0];
            final String className = components[1];
            final ComponentName component = new ComponentName(packageName, className);

            // Resources are loaded once for every branch, although the ADD branch uses neither the
            // shared background nor the padding.
            Resources res = context.getResources();
            Drawable backgroundDrawable = res.getDrawable(R.drawable.btn_bg_option_custom_ellipse);
            int padding = res.getDimensionPixelSize(R.dimen.grab_view_target_padding);
            int grabTargetSize = res.getDimensionPixelSize(R.dimen.grab_view_target_size);
            int grabTargetAddSize = res.getDimensionPixelSize(R.dimen.grab_view_target_add_size);

            if (componentName.equals(Target.DEFAULT_ADD)) {
                // The ADD target gets no component name, background or padding, so its
                // getComponentName() and toString() return null; it is sized with the separate add
                // dimension and marked premium.
                target = new Builder(Type.ADD, res.getDrawable(R.drawable.btn_bg_option_custom_small_plus), grabTargetAddSize)
                        .setIsPremium(true)
                        .setOnTargetListener(onTargetListener)
                        .build();
            } else if (componentName.equals(Target.DEFAULT_UNLOCK)) {
                target = new Builder(Type.UNLOCK, res.getDrawable(R.drawable.option_unlock_normal), grabTargetSize)
                        .setBackgroundDrawable(backgroundDrawable)
                        .setDrawablePadding(padding)
                        .setComponentName(component)
                        .setOnTargetListener(onTargetListener)
                        .build();
            } else if (componentName.equals(Target.DEFAULT_CAMERA)) {
                target = new Builder(Type.SHORTCUT, res.getDrawable(R.drawable.option_camera_normal), grabTargetSize)
                        .setBackgroundDrawable(backgroundDrawable)
                        .setDrawablePadding(padding)
                        .setComponentName(component)
                        .setOnTargetListener(onTargetListener)
                        .build();
            } else if (componentName.equals(Target.DEFAULT_DETAIL)) {
                // Built the same way as the camera target, except that it is marked premium.
                target = new Builder(Type.SHORTCUT, res.getDrawable(R.drawable.option_detail_normal), grabTargetSize)
                        .setBackgroundDrawable(backgroundDrawable)
                        .setDrawablePadding(padding)
                        .setComponentName(component)
                        .setIsPremium(true)
                        .setOnTargetListener(onTargetListener)
                        .build();
            } else {
                try {
                    // Any other name is treated as a real activity whose icon comes from the
                    // package manager; if the activity cannot be found, the error is logged and
                    // null is returned.
                    Drawable icon = context.getPackageManager().getActivityIcon(component);
                    target = new Builder(Type.SHORTCUT, icon, grabTargetSize)
                            .setBackgroundDrawable(backgroundDrawable)
                            .setDrawablePadding(padding)
                            .setComponentName(component)
                            .setOnTargetListener(onTargetListener)
                            .build();
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtils.LOGE(TAG, "Ignore " + component + " due to lack of icon");
                }
            }
        }

        return target;
    }

    private void animateDeleteButton(float scale, float alpha) {
        // Does nothing without a delete button view. Each single-value ofFloat animates from the
        // property's current value, so every call starts from wherever the button is now.
        if (mDeleteButtonView != null) {
            ObjectAnimator animator;

            animator = ObjectAnimator.ofFloat(mDeleteButtonView, "scaleX", scale);
            animator.setDuration(DELETE_BUTTON_SHOW_DURATION);
            animator.start();

            animator = ObjectAnimator.ofFloat(mDeleteButtonView, "scaleY", scale);
            animator.setDuration(DELETE_BUTTON_SHOW_DURATION);
            animator.start();

            animator = ObjectAnimator.ofFloat(mDeleteButtonView, "alpha", alpha);
            animator.setDuration(DELETE_BUTTON_SHOW_DURATION);
            animator.start();
        }
    }

    public void fadeIn() {
        ObjectAnimator animator;

        // Starts at 0 whatever the current alpha, so a visible target blinks out before fading
        // back in.
        animator = ObjectAnimator.ofFloat(mImageView, "alpha", 0, 1);
        animator.setDuration(ANIMATION_DURATION);
        animator.start();
    }

    public void fadeOut(boolean removeAfterAnimation) {
        ObjectAnimator animator;

        if (mImageView != null) {
            // Fades from the current alpha to 0.
            animator = ObjectAnimator.ofFloat(mImageView, "alpha", 0);
            animator.setDuration(ANIMATION_DURATION);
            if (removeAfterAnimation) {
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        // Rechecked because the field may already have been cleared by an earlier
                        // removal. Afterwards the target has no image view, and setPosition no
                        // longer moves it.
                        if (mImageView != null) {
                            // The parent is cast to ViewGroup, so the view must still be attached
                            // to a ViewGroup when the fade ends.
                            ViewGroup parent = (ViewGroup) mImageView.getParent();
                            parent.removeView(mImageView);
                            mImageView = null;
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }
                });
            }
            animator.start();
        }

        if (mDeleteButtonView != null) {
            // The delete button fades, and detaches if asked, on the same schedule as the image.
            animator = ObjectAnimator.ofFloat(mDeleteButtonView, "alpha", 0);
            animator.setDuration(ANIMATION_DURATION);
            if (removeAfterAnimation) {
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        if (mDeleteButtonView != null) {
                            ViewGroup parent = (ViewGroup) mDeleteButtonView.getParent();
                            parent.removeView(mDeleteButtonView);
                            mDeleteButtonView = null;
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }
                });
            }
            animator.start();
        }
    }

    public Drawable getBackgroundDrawable() {
        return mBackgroundDrawable;
    }

    public String getComponentName() {
        return mComponentName;
    }

    public ImageView getDeleteButtonView() {
        return mDeleteButtonView;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public int getDrawablePadding() {
        return mDrawablePadding;
    }

    public int getDrawableSize() {
        return mDrawableSize;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public int getIndex() {
        return mIndex;
    }

    public float getPositionRad() {
        return mPositionRad;
    }

    public float getPositionX() {
        return mPositionX;
    }

    public float getPositionY() {
        return mPositionY;
    }

    public Type getType() {
        return mType;
    }

    public void hideDeleteButton() {
        hideDeleteButton(true);
    }

    /**
     * Scale and alpha both go to 0; with isAnimated false this happens at once. Does nothing when
     * no delete button view is attached.
     */
    public void hideDeleteButton(boolean isAnimated) {
        if (mDeleteButtonView != null) {
            if (isAnimated) {
                animateDeleteButton(0, 0);
            } else {
                ViewHelper.setScaleX(mDeleteButtonView, 0);
                ViewHelper.setScaleY(mDeleteButtonView, 0);
                ViewHelper.setAlpha(mDeleteButtonView, 0);
            }
        }
    }

    public boolean isPremium() {
        return mIsPremium;
    }

    public void moveTo(float newPositionRad) {
        // Animates the angle, not x/y. Each frame calls setPosition(rad) with the stored radius,
        // so the target travels along the arc: at radius 100, moving from 0 to π/2 passes π/4 at
        // x≈70.7, y≈-70.7 instead of cutting straight across.
        ValueAnimator animator = ValueAnimator.ofFloat(mPositionRad, newPositionRad);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = ((Float) animation.getAnimatedValue()).floatValue();
                Target.this.setPosition(animatedValue);
            }
        });
        animator.start();
    }

    public void remove() {
        if (mImageView != null) {
            // Shrinks from the current horizontal scale, applied to both axes, down to 0 while
            // fading out over the same duration, then detaches both views.
            scale(ViewHelper.getScaleX(mImageView), 0.0f);
            fadeOut(true);
        }
    }

    public void scale(float from, float to) {
        ObjectAnimator animator;

        // Separate animators of equal duration keep the two axes in step.
        animator = ObjectAnimator.ofFloat(mImageView, "scaleX", from, to);
        animator.setDuration(ANIMATION_DURATION);
        animator.start();

        animator = ObjectAnimator.ofFloat(mImageView, "scaleY", from, to);
        animator.setDuration(ANIMATION_DURATION);
        animator.start();
    }

    /**
     * Only stores the drawable; unlike setDrawable, this does not update an attached image view.
     */
    public void setBackgroundDrawable(Drawable drawable) {
        mBackgroundDrawable = drawable;
    }

    public void setComponentName(ComponentName componentName) {
        mComponentName = componentName.flattenToString();
    }

    public void setDeleteButtonSize(int size) {
        mDeleteButtonSize = size;
    }

    public void setDeleteButtonView(ImageView view) {
        mDeleteButtonView = view;

        // The listener is read at click time, so setOnTargetListener may be called before or after
        // the view is attached.
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnTargetListener != null) {
                        mOnTargetListener.onTargetDelete(Target.this);
                    }
                }
            });
        }
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;

        if (mImageView != null) {
            mImageView.setImageDrawable(mDrawable);
        }
    }

    public void setDrawablePadding(int padding) {
        mDrawablePadding = padding;
    }

    public void setDrawableSize(int size) {
        mDrawableSize = size;
    }

    public void setImageView(ImageView imageView) {
        mImageView = imageView;

        if (mImageView != null) {
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtils.LOGV(TAG, "onClick(View)");
                    if (mOnTargetListener != null) {
                        mOnTargetListener.onTargetClick(Target.this);
                    }
                }
            });

            mImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    LogUtils.LOGV(TAG, "onLongClick(View)");
                    // Returns false when no listener is set, leaving the long press unconsumed.
                    return mOnTargetListener != null ? mOnTargetListener.onTargetLongClick(Target.this) : false;
                }
            });
        }
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void setOnTargetListener(OnTargetListener onTargetListener) {
        mOnTargetListener = onTargetListener;
    }

    public void setPosition(float positionRad) {
        // Keeps the last radius. Before any two-argument call that radius is 0, so the target
        // lands at the centre whatever the angle.
        setPosition(mPositionRadius, positionRad);
    }

    public void setPosition(float positionRadius, float positionRad) {
        // y is negated because screen y grows downward, so angles run counter-clockwise on screen:
        // radius 100 at π/2 gives x≈0, y=-100, straight above the centre.
        mPositionX = positionRadius * (float) Math.cos(positionRad);
        mPositionY = -positionRadius * (float) Math.sin(positionRad);
        mPositionRad = positionRad;
        mPositionRadius = positionRadius;

        if (mImageView != null) {
            ViewHelper.setTranslationX(mImageView, mPositionX);
            ViewHelper.setTranslationY(mImageView, mPositionY);
        }

        if (mDeleteButtonView != null) {
            // Places the delete button up and to the right of the target by half of size minus
            // padding, using integer division: size 80 and padding 20 give an offset of 30, so
            // x+30 and y-30.
            int offset = (mDrawableSize - mDrawablePadding) / 2;
            ViewHelper.setTranslationX(mDeleteButtonView, mPositionX + offset);
            ViewHelper.setTranslationY(mDeleteButtonView, mPositionY - offset);
        }
    }

    public void setPremium(boolean premium) {
        mIsPremium = premium;
    }

    public void setType(Type type) {
        mType = type;
    }

    public void showDeleteButton() {
        showDeleteButton(true);
    }

    public void showDeleteButton(boolean isAnimated) {
        if (mDeleteButtonView != null) {
            if (isAnimated) {
                animateDeleteButton(1, 1);
            } else {
                ViewHelper.setScaleX(mDeleteButtonView, 1);
                ViewHelper.setScaleY(mDeleteButtonView, 1);
                ViewHelper.setAlpha(mDeleteButtonView, 1);
            }
        }
    }

    @Override
    public String toString() {
        // Returns the component name, which is null for the ADD target and for any target built
        // without one.
        return mComponentName;
    }
}
