package com.garsavel.jxwbook.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * <p>
 * View that displays its children in a 3D container. The item in the center
 * of the coverflow is in focus.
 * </p>
 */
public class CoverFlow extends Gallery {

	private static final float ZOOM_MAX = 1.52f;
	private static final int OFFSET_POWER_Y = 100;
	/**
	 * Graphics Camera used for transforming the matrix of ImageViews
	 */
	private Camera mCamera		= new Camera();
	private int mMaxRotationAngle	= 60;
	private int mMaxZoom			= -100;
	private Matrix mMatrix		= new Matrix(); 

	public CoverFlow(Context context) {
		super(context);
		this.setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle)  {
		super(context, attrs, defStyle);
		this.setStaticTransformationsEnabled(true);
		// Only this constructor turns on the custom order, so getChildDrawingOrder is consulted
		// only for views built with it.
		this.setChildrenDrawingOrderEnabled(true);
	}

	/**
	 * Get the max rotational angle of the image
	 * @return the mMaxRotationAngle
	 */
	public int getMaxRotationAngle() {
		return mMaxRotationAngle;
	}

	/**
	 * Set the max rotational angle of each image
	 * @param maxRotationAngle the mMaxRotationAngle to set
	 */
	public void setMaxRotationAngle(int maxRotationAngle) {
		mMaxRotationAngle = maxRotationAngle;
	}

	/**
	 * Get the max zoom of the ImageView
	 * @return the mMaxZoom
	 */
	public int getMaxZoom() {
		return mMaxZoom;
	}

	/**
	 * Set the max zoom of the ImageView 
	 * @param maxZoom the mMaxZoom to set
	 */
	public void setMaxZoom(int maxZoom) {
		mMaxZoom = maxZoom;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see #setChildrenDrawingOrderEnabled(boolean)
	 */
	protected int getChildDrawingOrder(int childCount, int i) {
		// Example: 5 children, selected at 2, gives order 0,1,4,3,2, so the selected child is
		// drawn last and sits on top. A negative index keeps the natural order.
		int selectedIndex = 
			getSelectedItemPosition() - getFirstVisiblePosition();
		if (selectedIndex < 0) return i;
		else if (i < selectedIndex) return i;
		else if (i >= selectedIndex) return (childCount - 1) - i + selectedIndex;

		return i;
	}

	/**
	 * Get the center of the Coverflow
	 * @return The center of this Coverflow.
	 */
	private int getCenterOfCoverflow() {
		// Center of the content area, ignoring padding on both sides.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	/**
	 * Get the center of the given view.
	 * @param view The view to get the center from.
	 * @return The center of the given view.
	 */
	private int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Get the static transformation of the child image view. The transformation will be 
	 * applied to the view on every draw command. The method is only used up to API level 15.
	 * 
	 * @param child The ImageView for which the static transformation will be applied.
	 * @param transformation The Transformation object that describes the static transformation
	 * that is applied to the ImageView.
	 * 
	 * @return true if the static transformation is used, false above API level 15.
	 */
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation transformation) {
		// Unsupported or used by default implementation
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) return false;

		// Perform transformation
		float offset = calculateOffsetOfCenter(child);

		// Start from an empty transformation so nothing from an earlier call remains before the
		// matrix is written.
		transformation.clear();
		transformation.setTransformationType(Transformation.TYPE_MATRIX);
		transformImageBitmap(child, transformation, offset);
		
		return true;
	}
	
	private void transformImage(View child, float offset) {
		// Children left and right of center are treated alike.
		offset = Math.abs(offset);			
		mCamera.save();
		
		final int left = child.getLeft();
		final int width = child.getMeasuredWidth();
		final int height = child.getMeasuredHeight();
		final int centerX = left + (width >> 1);
		final int centerY = height >> 1;

		mCamera.translate(0.0f, 0.0f, 100.0f);

		// As the offset from the center gets less, zoom in
		float scale = ZOOM_MAX - offset;
		mCamera.getMatrix(mMatrix);
		// An offset of 0 gives 1.52x and an offset of 1 gives 0.52x.
		mMatrix.setScale(scale, scale);
		// Scale about the child's center, then push it down by 100 px per unit of offset, e.g. 50
		// px at 0.5.
		mMatrix.preTranslate(-centerX, -centerY);
		mMatrix.postTranslate(centerX, centerY + (OFFSET_POWER_Y * offset));
		
		mCamera.restore();
		
	}
	
	private void transformImageBitmap(View child, Transformation transformation, float offset) {
		mCamera.save();
		// Left and right sides use the same magnitude.
		offset = Math.abs(offset);
		final Matrix imageMatrix = transformation.getMatrix();
		final int left = child.getLeft();
		final int width = child.getMeasuredWidth();
		final int height = child.getMeasuredHeight();
		final int centerX = left + (width >> 1);
		final int centerY = height >> 1;

		// As the offset from the center gets less, zoom in
		mCamera.translate(0.0f, 0.0f, 100.0f);
		float scale = ZOOM_MAX - offset;
		mCamera.getMatrix(imageMatrix);
		imageMatrix.setScale(scale, scale);
		// As in transformImage: scaled about the child's center, then pushed down.
		imageMatrix.preTranslate(-centerX, -centerY);
		imageMatrix.postTranslate(centerX, centerY + (OFFSET_POWER_Y * offset));

		mCamera.restore();
	}

	/**
	 * Calculate the offset of the given view relative to the center of the Coverflow.
	 * @param view The view to test.
	 * @return The offset of the center of the view to the center of the Coverflow.
	 * This will be negative if the view is on the left of the Coverflow and 
	 * positive if it is on the right.
	 */
	protected float calculateOffsetOfCenter(View view) {
		final int coverflowCenter = getCenterOfCoverflow();
		final int viewCenter = getCenterOfView(view);
		// Example: center 400, view center 600 gives 0.5; children past the edges are clamped to
		// -1 or 1.
		float offset = (viewCenter - coverflowCenter) / (coverflowCenter * 1.0f);
		offset = Math.min(offset, 1.0f);
		offset = Math.max(offset, -1.0f);

		return offset;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see #setStaticTransformationsEnabled(boolean)
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// transformation above API level 15
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)  {
			// Perform transformation
			float offset = calculateOffsetOfCenter(child);
			
			// mMatrix is shared by all children, so it must be rebuilt for this child before it is
			// applied to the canvas.
			transformImage(child, offset);
			
			// Save and restore so the matrix affects only this child's drawing.
			int saveCount = canvas.save();
			canvas.concat(mMatrix);
			boolean b = super.drawChild(canvas, child, drawingTime);
			canvas.restoreToCount(saveCount);
			return b;
		}

		// default transformation
		return super.drawChild(canvas, child, drawingTime);
	}

	/**
	 * Calculate whether the rect is within bounds of its parent.
	 * @param rect The rect to check.
	 * @return True if the rect is within the parents bounds, false otherwise.
	 */
	private boolean rectIsValid(Rect rect) {
		if (rect.left < 0) return false;
		return rect.right <= getRight();
	}
}
