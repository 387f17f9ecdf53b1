/*
 * A RelativeLayout that draws a half-circle of target icons around a point near its bottom centre,
 * with a dark overlay and ring images behind them. It has two modes, chosen by the isInteractive
 * attribute. In interactive mode the user grabs a handle and drags it out past the inner radius;
 * the drag angle picks a target, and lifting the finger reports that target to OnTriggerListener.
 * In customisation mode a centre button mirrors the order of the targets, and ADD placeholders and
 * delete buttons appear. Touch handling and layout share mTargetList, mSelectedTarget,
 * mHandlePressed and mIsReversed, and setTargetList must run before a grab or any layout call.
 * GrabAnimator is driven through onStart, onStop, onGrabbed and onRelease.
 */
package com.zenrarex.weatherlocker.ui.widget.grabview;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGD;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGV;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.ui.widget.grabview.Target.OnTargetListener;
import com.zenrarex.weatherlocker.ui.widget.grabview.Target.Type;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;
import com.zenrarex.weatherlocker.util.ResUtils;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class GrabView extends RelativeLayout {

	private static final String TAG = LogUtils.makeLogTag(GrabView.class);

	/**
	 * A listener that is notified when the user activates a target.
	 */
	public interface OnTriggerListener {
		/**
		 * Notification when the user activates a target.
		 * 
		 * @param position of the target.
		 */
		public abstract void onTrigger(int position);
	}

	/**
	 * Sentinel for "no sector". It is held by mSelectedTarget, returned by
	 * getTargetIndexAtInnerPoint when no sector matches, and skipped by onGrabbedStateChanged.
	 */
	private static final int NO_TARGET_SELECTED_INDEX = -1;

	/**
	 * Passed to Vibrator.vibrate(long), so it is a duration in milliseconds.
	 */
	private static final int VIBRATION_LENGTH = 37;

	/**
	 * Targets in list order, and each target's index is its list position. Its angle comes from
	 * getEffectiveIndex, so list order and on-screen order differ when mIsReversed is set. The
	 * field is null until setTargetList runs.
	 */
	List<Target> mTargetList;

	ImageView mHandleView;

	/**
	 * A full-size black overlay that starts fully transparent; resetLayout sets its alpha back to
	 * 0 when there is no animator.
	 */
	View mBlackView;
	int[] mOuterRingPeriods;
	/**
	 * One ImageView per ring drawable, in the same order as mOuterRingDrawables.
	 */
	ImageView[] mOuterRingViews;

	private int mInnerRadius;
	private int mOuterRadius;
	private int mHandleMarginBottom;
	private Drawable mHandleDrawable;
	private Drawable[] mOuterRingDrawables;
	private Drawable mCenterButtonDrawable;
	private ImageView mCenterButton;
	private OnTriggerListener mOnTriggerListener;
	/**
	 * Holds an angular sector index, not a list index. Sector i maps to list index
	 * getEffectiveIndex(i), which is the same mapping because mirroring twice gives the original
	 * index.
	 */
	private int mSelectedTarget = NO_TARGET_SELECTED_INDEX;
	private boolean mIsInteractive;
	private Vibrator mVibrator;
	/**
	 * mHandleX and mHandleY are the handle's resting centre in parent coordinates, captured on
	 * DOWN. dispatchTouchEvent subtracts them to turn the touch point into an offset from the arc
	 * origin.
	 */
	private int mHandleX;
	private int mHandleY;
	/**
	 * Set by onGrabbed and cleared on UP or CANCEL; MOVE events are handled only while it is true.
	 */
	private boolean mHandlePressed = false;
	private GrabAnimator mAnimator;
	private boolean mIsReversed = false;

	public boolean getReversed() {
		return mIsReversed;
	}

	/**
	 * Only stores the flag; target views move at the next invalidateTargetList or updateTargetList
	 * run.
	 */
	public void setReversed(boolean isReversed) {
		mIsReversed = isReversed;
	}

	/**
	 * Gets the vibrator only, so no child views are added and mAnimator stays null.
	 */
	public GrabView(Context context) {
		super(context);
		init(context);
	}

	public GrabView(Context context, AttributeSet attrs) {

		super(context, attrs);
		init(context, attrs);
	}

	public GrabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Added first, so it sits lowest in the child z-order.
	 */
	private void addBlackView() {
		mBlackView = new View(getContext());
		mBlackView.setBackgroundColor(Color.BLACK);
		ViewHelper.setAlpha(mBlackView, 0f);
		RelativeLayout.LayoutParams lp = new LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		addView(mBlackView, lp);
	}

	/**
	 * The bottom margin puts the button's centre at mOuterRadius + mHandleMarginBottom above the
	 * bottom edge, the arc origin. For example, with radius 200, margin 40 and a 60 px drawable,
	 * the margin is 210 and the centre sits 240 px up. Each click mirrors the target order and
	 * lays the targets out again.
	 */
	private void addCenterButton() {
		mCenterButton = new ImageView(getContext());
		mCenterButton.setImageDrawable(mCenterButtonDrawable);

		RelativeLayout.LayoutParams lp = new LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.setMargins(0, 0, 0, mOuterRadius + mHandleMarginBottom
				- (mCenterButtonDrawable.getIntrinsicHeight() / 2));

		addView(mCenterButton, lp);

		mCenterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mIsReversed = !mIsReversed;
				invalidateTargetList();
			}
		});
	}

	private void addHandleView() {
		LOGV(TAG, "addHandleView()");

		mHandleView = new ImageView(getContext());
		mHandleView.setImageDrawable(mHandleDrawable);
		mHandleView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Only ACTION_DOWN is consumed here. The parent's dispatchTouchEvent takes MOVE
				// and UP itself once onGrabbed has set mHandlePressed.
				switch (MotionEventCompat.getActionMasked(event)) {
				case MotionEvent.ACTION_DOWN:
					LOGD(TAG, "HandleView :: DOWN + (" + event.getX() + ", "
							+ event.getY() + ")");

					// Computed from the layout position before any translation, so the value is
					// the handle's resting centre.
					mHandleX = mHandleView.getLeft() + mHandleView.getWidth()
							/ 2;
					mHandleY = mHandleView.getTop() + mHandleView.getHeight()
							/ 2;

					// The event coordinates are relative to the handle, so this moves its centre
					// under the finger. For an 80 px wide handle touched at x = 10, the
					// translation is 10 - 40 = -30.
					ViewHelper.setTranslationX(mHandleView, event.getX() - v.getWidth() / 2);
					ViewHelper.setTranslationY(mHandleView, event.getY() - v.getHeight()
							/ 2);

					onGrabbed();

					return true;
				}

				return false;
			}

		});

		RelativeLayout.LayoutParams lp = new LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.setMargins(0, 0, 0, mOuterRadius + mHandleMarginBottom
				- (mHandleDrawable.getIntrinsicHeight() / 2));

		addView(mHandleView, lp);
	}

	/**
	 * In interactive mode the rings start at alpha 0. In customisation mode they stay visible.
	 */
	private void addOuterRingViews() {
		mOuterRingViews = new ImageView[mOuterRingDrawables.length];

		for (int i = 0; i < mOuterRingDrawables.length; i++) {
			Drawable drawable = mOuterRingDrawables[i];

			mOuterRingViews[i] = new ImageView(getContext());
			// Ring 1 gets a bottom padding of 2 and no left padding; every other ring gets a left
			// padding of 7.
			mOuterRingViews[i].setPadding((i == 1 ? 0 : 7), 0, 0,
					(i == 1 ? 2 : 0));
			mOuterRingViews[i].setImageDrawable(drawable);
			if (mIsInteractive) {
				ViewHelper.setAlpha(mOuterRingViews[i], 0f);
			}

			RelativeLayout.LayoutParams lp = new LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// Each ring's bottom edge sits mHandleMarginBottom above the parent's bottom, below
			// the arc origin.
			lp.setMargins(0, 0, 0, mHandleMarginBottom);

			addView(mOuterRingViews[i], lp);
		}
	}

	/**
	 * Builds the delete button once per target and reuses it on later layouts. It is centred on
	 * the arc origin like the icon, and it is configured before addTargetView calls
	 * target.setPosition.
	 */
	private void addTargetDeleteView(Target target, float angle) {
		Resources res = getContext().getResources();
		// 대상 삭제 버튼 길이 설정.
		int drawableDeleteButtonSize = res
				.getDimensionPixelSize(R.dimen.grab_view_delete_button_size);

		// 대상 아이콘 사이즈와 패딩 값을 읽어온다.
		int drawableSize = target.getDrawableSize();
		int drawablePadding = target.getDrawablePadding();

		ImageView btnView = target.getDeleteButtonView();
		RelativeLayout.LayoutParams lp;

		// The view is added to the layout only when it is first created. Later calls only update
		// its existing layout params.
		if (btnView == null) {
			btnView = new ImageView(getContext());
			btnView.setImageResource(R.drawable.btn_option_custom_del);
			lp = new LayoutParams(drawableDeleteButtonSize,
					drawableDeleteButtonSize);
			addView(btnView, lp);
		} else {
			lp = (LayoutParams) btnView.getLayoutParams();
		}
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.height = drawableDeleteButtonSize;
		lp.width = drawableDeleteButtonSize;
		lp.setMargins(0, 0, 0, mOuterRadius + mHandleMarginBottom
				- (drawableDeleteButtonSize / 2));
		btnView.setScaleType(ScaleType.FIT_XY);
		target.setDeleteButtonView(btnView);
		target.setDeleteButtonSize(drawableDeleteButtonSize);
		target.hideDeleteButton(false);
	}

	/**
	 * Every target view starts centred on the arc origin, and target.setPosition then places it on
	 * the arc at angle. For example, a 100 px icon with radius 200 and margin 40 gets a bottom
	 * margin of 190, so its centre sits 240 px up. An existing view is reused, so this method also
	 * relays out a target.
	 */
	private void addTargetView(Target target, float angle) {

		// 대상 아이콘 사이즈와 패딩 값을 읽어온다.
		int drawableSize = target.getDrawableSize();
		int drawablePadding = target.getDrawablePadding();

		ImageView imageView = target.getImageView();
		RelativeLayout.LayoutParams lp;

		if (imageView == null) {
			imageView = new ImageView(getContext());
			lp = new LayoutParams(drawableSize, drawableSize);
			addView(imageView, lp);
		} else {
			lp = (LayoutParams) imageView.getLayoutParams();
		}
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.height = drawableSize;
		lp.width = drawableSize;
		lp.setMargins(0, 0, 0, mOuterRadius + mHandleMarginBottom
				- (drawableSize / 2));
		imageView.setImageDrawable(target.getDrawable());
		imageView.setPadding(drawablePadding, drawablePadding, drawablePadding,
				drawablePadding);
		imageView.setBackgroundDrawable(target.getBackgroundDrawable());
		imageView.setScaleType(ScaleType.FIT_XY);

		target.setImageView(imageView);

		// 옵션 커스터마이징일 때 상시 노출.
		if (!mIsInteractive && target.getType() == Type.SHORTCUT) {
			addTargetDeleteView(target, angle);
		}

		target.setPosition(mOuterRadius, angle);

		// 핸들뷰 보다 아래 쪽에 그리기 위해.
		if (mHandleView != null) {
			mHandleView.bringToFront();
		}

		// 핸들뷰 보다 아래 쪽에 그리기 위해.
		if (mCenterButton != null) {
			mCenterButton.bringToFront();
		}
	}

	/**
	 * Runs only when the hosting Context implements OnTargetListener. With 3 targets [a,b,c],
	 * inserting at 2 and then at 1 gives [a,+,b,+,c]. With 4 targets [a,b,c,d], the result is
	 * [a,b,+,c,d]. Any other size is left unchanged.
	 */
	private void appendAddButton() {

		if (getContext() instanceof OnTargetListener) {
			Resources res = getResources();
			OnTargetListener onTargetListener = (OnTargetListener) getContext();
			if (mTargetList.size() == 3) {
				for (int i = 2; i >= 1; i--) {
					mTargetList
							.add(i,
									new Target.Builder(
											Type.ADD,
											res.getDrawable(R.drawable.btn_bg_option_custom_small_plus),
											res.getDimensionPixelSize(R.dimen.grab_view_target_add_size))
											.setOnTargetListener(
													onTargetListener)
											.setIsPremium(true).build());
				}
			} else if (mTargetList.size() == 4) {
				mTargetList
						.add(2,
								new Target.Builder(
										Type.ADD,
										res.getDrawable(R.drawable.btn_bg_option_custom_small_plus),
										res.getDimensionPixelSize(R.dimen.grab_view_target_add_size))
										.setOnTargetListener(onTargetListener)
										.setIsPremium(true).build());
			}
		}
	}

	/**
	 * Mirrors the index when reversed. With 5 targets, index 1 maps to 5 - 1 - 1 = 3.
	 */
	private int getEffectiveIndex(int nominalIndex) {
		return mIsReversed ? (mTargetList.size() - 1 - nominalIndex)
				: nominalIndex;
	}

	private int getTargetIndexAtInnerPoint(float x, float y) {
		// Screen y grows downward, so y is negated to make an upward drag give a positive angle
		// from atan2, in the range (-π, π].
		y = -y;
		float rad = (float) Math.atan2(y, x);

		// Sector i is centred at i * partedRad and is partedRad wide. With 5 targets partedRad is
		// π/4, so sector 0 spans [-π/8, π/8] and sector 4 spans [7π/8, 9π/8].
		float partedRad = (float) Math.PI / (mTargetList.size() - 1);

		LOGV(TAG, "rad => " + rad + " (" + x + ", " + y + ")");

		for (int i = 0; i < mTargetList.size(); i++) {
			float min = i * partedRad - 0.5f * partedRad;
			float max = i * partedRad + 0.5f * partedRad;

			LOGV(TAG, "[" + min + " ...  " + max + "]");

			// The 2π check lets angles just below the left baseline match the last sector. For
			// example, -3.1 + 2π ≈ 3.18 falls in [2.75, 3.53]. A straight-down drag (-π/2) matches
			// no sector and gives -1.
			if ((min <= rad && rad <= max)
					|| (min <= rad + (2 * Math.PI) && rad + (2 * Math.PI) <= max)) {
				return i;
			}
		}

		return NO_TARGET_SELECTED_INDEX;
	}

	private void init(Context context) {

		mVibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
	}

	private void init(Context context, AttributeSet attrs) {

		// Always gets the vibrator first, as the one-argument constructor does.
		init(context);

		Theme theme = context.getTheme();

		// Read layout definition
		TypedArray a = theme.obtainStyledAttributes(attrs,
				R.styleable.GrabView, 0, 0);

		try {
			mInnerRadius = a.getDimensionPixelSize(R.styleable.GrabView_innerRadius, 0);
			mOuterRadius = a.getDimensionPixelSize(R.styleable.GrabView_outerRadius, 0);
			mHandleMarginBottom = a.getDimensionPixelOffset(R.styleable.GrabView_handleMarginBottom, 0);
			mHandleDrawable = a.getDrawable(R.styleable.GrabView_handleDrawable);

			// Get the outer ring drawables
			int outerRingResourceId = a.getResourceId(R.styleable.GrabView_outerRings, 0);
			mOuterRingDrawables = ResUtils.getDrawableArray(context,
					outerRingResourceId);

			// Get the timing intervals for the ring drawables
			int periodsResourceId = a.getResourceId(R.styleable.GrabView_outerRingPeriods, 0);
			mOuterRingPeriods = ResUtils.getIntegerArray(context,
					periodsResourceId);

			// Defaults to true, so a layout that omits isInteractive gets the draggable handle.
			mIsInteractive = a.getBoolean(R.styleable.GrabView_isInteractive, true);

			mCenterButtonDrawable = a.getDrawable(R.styleable.GrabView_centerButton);
		} finally {
			// Recycled in finally, so the TypedArray is released even if an attribute read throws.
			a.recycle();
		}

		// Children stack in the order they are added: the overlay lowest, then the handle or
		// centre button, then the rings. addTargetView later raises the handle and the centre
		// button above everything else.
		addBlackView();
		if (mIsInteractive) {
			// 옵션 설정
			addHandleView();
		} else {
			// 옵션 커스터마징
			addCenterButton();
		}
		addOuterRingViews();

		// Created last, after every child view exists.
		mAnimator = new GrabAnimator(this);
	}

	/**
	 * Places list entry i at getEffectiveIndex(i) * π/(n-1) and stores i as its index. With 3
	 * targets the angles are 0, π/2 and π, or π, π/2 and 0 when reversed. Existing views are
	 * reused, not recreated.
	 */
	private void invalidateTargetList() {
		float partedRad = (float) Math.PI / (mTargetList.size() - 1);
		for (int i = 0; i < mTargetList.size(); i++) {
			int index = getEffectiveIndex(i);

			addTargetView(mTargetList.get(i), index * partedRad);
			mTargetList.get(i).setIndex(i);
		}
	}

	private void onGrabbed() {
		LOGV(TAG, "onGrabbed()");

		// 진동을 사용하게 설정이 되어 있으면 진동한다.
		if (PrefUtils.isVibrateOn(getContext())) {
			mVibrator.vibrate(VIBRATION_LENGTH);
		}
		// Both the vibration and the pressed state are applied before mHandlePressed is set, so
		// MOVE handling starts only after feedback is given.
		mHandleView.setPressed(true);

		mHandlePressed = true;

		if (mAnimator != null) {
			mAnimator.onGrabbed();
		}
	}

	private void onGrabbedStateChanged(int prevSelected, int selected) {
		// Both arguments are sector indices and are mapped to list positions before the views are
		// touched; the sentinel is passed through unmapped.
		if (prevSelected != NO_TARGET_SELECTED_INDEX) {
			prevSelected = getEffectiveIndex(prevSelected);
		}
		if (selected != NO_TARGET_SELECTED_INDEX) {
			selected = getEffectiveIndex(selected);
		}

		LOGV(TAG, "onGrabbedStateChanged(" + prevSelected + ", " + selected
				+ ")");

		if (prevSelected != NO_TARGET_SELECTED_INDEX) {
			ImageView memberImage = mTargetList.get(prevSelected).getImageView();
			memberImage.setSelected(false);
		}
		if (selected != NO_TARGET_SELECTED_INDEX) {
			ImageView memberImage = mTargetList.get(selected).getImageView();
			memberImage.setSelected(true);
		}

		// On pre-Honeycomb builds the layout is redrawn explicitly after the selected state
		// changes.
		if (WLApplication.PRE_HONEYCOMB) {
			invalidate();
		}
	}

	private void onRelease(boolean withAnimation) {
		LOGV(TAG, "onRelease()");
		resetLayout(withAnimation);
	}

	/**
	 * Before Honeycomb only the alpha changes, so the view keeps its visibility flag and its
	 * layout slot.
	 */
	private void setVisibility(View view, int visibility) {
		if (WLApplication.PRE_HONEYCOMB) {
			if (visibility == View.VISIBLE) {
				ViewHelper.setAlpha(view, 1f);
			} else {
				ViewHelper.setAlpha(view, 0f);
			}
		} else {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Every index refers to positions in the current list, and the caller's arrays are changed in
	 * place. rmIndex must be non-null, and chIndex must be non-null whenever chTarget is. Steps
	 * run in the order insert, remove, change, place. For example, with [a,b,c,d,e], insert {2}
	 * and remove {0}: inserting gives [a,b,+,c,d,e], and removing 0 gives [b,+,c,d,e].
	 */
	private void updateTargetList(final int[] chIndex, Target[] chTarget,
			final int[] insertIndex, Target[] insertTarget, final int[] rmIndex) {
		List<Target> newList = new ArrayList<Target>(mTargetList);

		// Insert
		if (insertTarget != null) {
			// Inserts from the last entry down, so earlier insert positions stay valid when
			// insertIndex is ascending. Every later remove or change index at or past an insert point
			// shifts up by one.
			for (int i = insertTarget.length - 1; i >= 0; i--) {
				// 삽입 인덱스 만큼, 삭제 인덱스 증가
				for (int j = 0; j < rmIndex.length; j++) {
					// Inserting at or before a pending removal shifts that target right. For
					// example, with remove 3 and insert 2, the target to remove becomes index 4.
					if (rmIndex[j] >= insertIndex[i]) {
						rmIndex[j]++;
					}
				}

				// 교체 인덱스 만큼, 교체 인덱스 증가
				if (chTarget != null) {
					for (int j = 0; j < chTarget.length; j++) {
						if (chIndex[j] >= insertIndex[i]) {
							chIndex[j]++;
						}
					}
				}

				newList.add(insertIndex[i], insertTarget[i]);
			}
		}

		// Remove
		for (int i = rmIndex.length - 1; i >= 0; i--) {
			// 삭제된 대상 보다 큰 인덱스들은 1 감소해야 한다.
			if (chTarget != null) {
				for (int j = 0; j < chTarget.length; j++) {
					if (chIndex[j] >= rmIndex[i]) {
						chIndex[j]--;
					}
				}
			}

			// Calls the target's own remove() before dropping it from the list.
			newList.get(rmIndex[i]).remove();
			newList.remove(rmIndex[i]);
		}

		// The angle step uses the final list size, so every slot below refers to the finished
		// layout.
		float partedRad = (float) Math.PI / (newList.size() - 1);

		// Change target
		if (chTarget != null) {
			for (int i = 0; i < chIndex.length; i++) {
				Target prvTarget = newList.get(chIndex[i]);
				Target nxtTarget = chTarget[i];

				int index = getEffectiveIndex(chIndex[i]);

				int nxtSize = nxtTarget.getDrawableSize();
				int prvSize = prvTarget.getDrawableSize();

				LOGV(TAG, prvSize + " => " + nxtSize);

				// Add new target view
				LOGV(TAG, prvTarget.getPositionRad() + " => " + index
						* partedRad);
				// The new view starts at the old target's current angle, and both targets head for
				// the slot's final angle, so the two cross-fade. For example, going from 60 px to
				// 120 px, the new target scales from 0.5 to 1 while the old one scales from 1 to 2
				// as it fades out.
				addTargetView(nxtTarget, prvTarget.getPositionRad());
				// Move and fade out old
				prvTarget.moveTo(index * partedRad);
				nxtTarget.fadeIn();
				nxtTarget.scale((float) prvSize / nxtSize, 1f);
				prvTarget.fadeOut(true);
				prvTarget.scale(1f, (float) nxtSize / prvSize);

				newList.set(chIndex[i], nxtTarget);
			}
		}

		// Targets without a view (the inserted ones) are created at their slot and faded in; the
		// rest animate to their slot. This also moves the replacement targets added above.
		for (int i = 0; i < newList.size(); i++) {
			Target target = newList.get(i);
			int index = getEffectiveIndex(i);

			if (target.getImageView() == null) {
				addTargetView(target, index * partedRad);
				target.fadeIn();
			} else {
				target.moveTo(index * partedRad);
			}
			target.setIndex(i);
		}

		// Swapped in only at the end, so mTargetList keeps its old contents throughout the update.
		mTargetList = newList;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean result = true;

		// In customisation mode the view handles touches like a plain layout, so the centre button
		// and delete buttons receive them.
		if (!mIsInteractive) {
			return super.dispatchTouchEvent(event);
		}

		switch (MotionEventCompat.getActionMasked(event)) {
		case MotionEvent.ACTION_DOWN:
			LogUtils.LOGD(
					TAG,
					"Action was DOWN + (" + event.getX() + ", " + event.getY()
							+ ")");
			// DOWN is handled like MOVE
		case MotionEvent.ACTION_MOVE:
			// DOWN reaches this point before the handle's listener has run. On that first DOWN the
			// flag is still false, so the event falls to super and the handle's listener calls
			// onGrabbed.
			if (mHandlePressed) {
				mHandleView.setPressed(true);

				float x = event.getX() - mHandleX;
				float y = event.getY() - mHandleY;
				ViewHelper.setTranslationX(mHandleView, x);
				ViewHelper.setTranslationY(mHandleView, y);

				int prevSelected = mSelectedTarget;
				int selected = NO_TARGET_SELECTED_INDEX;

				// Inside the inner circle nothing is selected and the handle stays visible. For
				// example, with inner radius 100 an offset of (60, -70) gives 8500 < 10000, so it
				// counts as inside.
				if (x * x + y * y < mInnerRadius * mInnerRadius) {
					setVisibility(mHandleView, View.VISIBLE);
				} else {
					selected = getTargetIndexAtInnerPoint(x, y);
					setVisibility(mHandleView, View.GONE);
				}

				// The vibration and the highlight change fire only when the finger crosses into a
				// different sector, not on every MOVE.
				if (selected != prevSelected) {
					// 진동을 사용하게 설정이 되어 있으면...
					if (PrefUtils.isVibrateOn(getContext())) {
						mVibrator.vibrate(VIBRATION_LENGTH);
					}

					onGrabbedStateChanged(prevSelected, selected);
					mSelectedTarget = selected;
				}
				// Returns without calling super, so child views never see MOVE events during a
				// grab.
				return result;
			}
			break;

		case MotionEvent.ACTION_UP:
			LogUtils.LOGD(TAG,
					"Action was UP + (" + event.getX() + ", " + event.getY()
							+ ")");
			// An UP with no active grab is consumed and never passed to the child views.
			if (!mHandlePressed)
				return false;
			else
				mHandlePressed = false;

			if (mOnTriggerListener != null
					&& mSelectedTarget != NO_TARGET_SELECTED_INDEX) {
				// The listener receives the list position. On a trigger the layout is not reset
				// here; the public resetLayout exists for that.
				mOnTriggerListener.onTrigger(getEffectiveIndex(mSelectedTarget));
			} else {
				onRelease(true);
			}
			// UP continues with the CANCEL and OUTSIDE handling
		case MotionEvent.ACTION_CANCEL:
			LogUtils.LOGD(TAG, "MotionEvent.ACTION_CANCEL");
			// A cancelled grab lets the handle go with no target. After UP the flag is clear.
			if (mHandlePressed) {
				mHandlePressed = false;
				onRelease(true);
			}
		case MotionEvent.ACTION_OUTSIDE:
			LogUtils.LOGD(TAG, "MotionEvent.ACTION_OUTSIDE");
		default:
			break;
		}

		result = super.dispatchTouchEvent(event);
		return result;
	}

	public int getNumTargetList() {
		int count = 0;
		// ADD placeholders are not counted, and a null list counts as 0.
		if (getTargetList() == null) {
			return 0;
		} else {
			for (Target target : getTargetList()) {
				if (target.getType() != Type.ADD) {
					count++;
				}
			}
		}

		return count;
	}

	public List<Target> getTargetList() {
		return mTargetList;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		LOGD(TAG, "onAttachedToWindow()");
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LOGD(TAG, "onDetachedFromWindow()");
	}

	public void onStart() {
		if (mAnimator != null) {
			mAnimator.onStart();
		}
	}

	public void onStop() {
		if (mAnimator != null) {
			mAnimator.onStop();
		}
	}

	public void removeTarget(int rmIndex, OnTargetListener targetListener) {
		// With 5 real targets, removing index 2 swaps it in place for an ADD target. Any other
		// index is removed and an ADD is inserted. For example, [a,b,c,d,e] with index 3 gives
		// [a,b,+,c,e].
		if (getNumTargetList() == 5) {
			if (rmIndex == 2) {
				// if the index of removed target is 2, rearranging target
				updateTargetList(new int[] { rmIndex },
						new Target[] { Target.newInstance(getContext(),
								"DFT/ADD", targetListener) },
						new int[] {}, null, new int[] {});
			} else {
				int[] insertIndex = { rmIndex == 1 ? 3 : 2 };
				Target[] insertTarget = { Target.newInstance(getContext(),
						"DFT/ADD", targetListener) };
				int[] rm = { rmIndex };

				updateTargetList(new int[] {}, null, insertIndex, insertTarget, rm);
			}
		} else if (getNumTargetList() == 4) {
			// With 4 real targets, for example [a,b,+,d,e] and index 1, inserting at 4 and then
			// removing 1 gives [a,+,d,+,e].
			int[] insertIndex = { rmIndex == 1 ? 4 : 1 };
			Target[] insertTarget = { Target.newInstance(getContext(),
					"DFT/ADD", targetListener) };
			int[] rm = { rmIndex };

			updateTargetList(new int[] {}, null, insertIndex, insertTarget, rm);
		}
	}

	public void replaceAddButton(int chIndex, OnTargetListener targetListener) {
		// For index 1, [a,+,c,+,e] becomes [a,cam,+,c,e]: an ADD is inserted at 2, the ADD now at
		// 4 is removed, and index 1 becomes the camera target. Index 3 works the same way in
		// mirror. Index 2 is replaced in place, and any other index is ignored.
		if (chIndex == 1 || chIndex == 3) {
			updateTargetList(
					new int[] { chIndex },
					new Target[] { Target.newInstance(getContext(),
							Target.DEFAULT_CAMERA, targetListener) },
					new int[] { chIndex == 1 ? 2 : 3 },
					new Target[] { Target.newInstance(getContext(),
							"DFT/ADD", targetListener) },
					new int[] { chIndex == 1 ? 3 : 1 });
		} else {
			if (chIndex == 2) {
				updateTargetList(new int[] { chIndex },
						new Target[] { Target.newInstance(getContext(),
								Target.DEFAULT_CAMERA, targetListener) },
						new int[] {}, null, new int[] {});
			}
		}
	}

	public void resetLayout(boolean withAnimation) {
		// Called with a sector index, like every caller of onGrabbedStateChanged.
		onGrabbedStateChanged(mSelectedTarget, NO_TARGET_SELECTED_INDEX);
		mSelectedTarget = NO_TARGET_SELECTED_INDEX;

		// Dereferences mHandleView, so this is usable only in interactive mode.
		ViewHelper.setTranslationX(mHandleView, 0);
		ViewHelper.setTranslationY(mHandleView, 0);
		ViewHelper.setRotation(mHandleView, 0);
		mHandleView.setPressed(false);

		setVisibility(mHandleView, View.VISIBLE);

		// When an animator exists it restores the overlay, targets and rings, and the direct
		// resets below are skipped.
		if (mAnimator != null) {
			mAnimator.onRelease(withAnimation);
			return;
		}

		ViewHelper.setAlpha(mBlackView, 0f);

		for (Target target : mTargetList) {
			ImageView memberImage = target.getImageView();

			ViewHelper.setTranslationX(memberImage, 0);
			ViewHelper.setTranslationY(memberImage, 0);
			ViewHelper.setAlpha(memberImage, 0f);

		}

		for (ImageView ringImage : mOuterRingViews) {
			ViewHelper.setScaleX(ringImage, 0f);
			ViewHelper.setScaleY(ringImage, 0f);
			ViewHelper.setAlpha(ringImage, 0f);
		}
	}

	public void setAnimationComplexity(String level) {
		if (mAnimator != null) {
			// Any level that matches neither the high nor the low string falls back to MID.
			if (level.equals(getContext().getString(R.string.high))) {
				mAnimator.setAnimationComplexity(GrabAnimator.HIGH);
			} else if (level.equals(getContext().getString(R.string.low))) {
				mAnimator.setAnimationComplexity(GrabAnimator.LOW);
			} else {
				mAnimator.setAnimationComplexity(GrabAnimator.MID);
			}
		}
	}

	/**
	 * Register a callback to be invoked when the user activates a target.
	 * 
	 * @param listener
	 *            a {@link OnTriggerListener}.
	 */
	public void setOnTriggerListener(OnTriggerListener listener) {
		mOnTriggerListener = listener;
	}

	public void setTargetList(List<Target> targetList) {
		// Old target views are detached and cleared so that addTargetView builds fresh ones for
		// this layout.
		if (mTargetList != null) {
			for (Target target : mTargetList) {
				ImageView imageView = target.getImageView();
				if (imageView != null) {
					removeView(imageView);
					target.setImageView(null);
				}
			}
		}

		mTargetList = targetList;
		// A sector index from the old list is no longer valid once the list changes, so the
		// selection is cleared here.
		mSelectedTarget = NO_TARGET_SELECTED_INDEX; // a sector of the old list

		if (!mIsInteractive) {
			// 커스터 마징인 경우
			appendAddButton();
		}

		invalidateTargetList();
	}

}
