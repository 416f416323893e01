/*
 * Styles a view tree from style names kept in each view's String tag, looking each name up in a
 * map from style name to state name to ColorApplier and attaching per-view clones of the matches.
 * Background appliers (solid, gradient, border) are gathered into one custom StateListDrawable per
 * view, keyed by an Android state attribute; each draw reduces the view's state set to a single
 * attribute and runs that attribute's appliers in the order they were added. Text and icon
 * appliers instead change a TextView's color list or an ImageView's color filter directly. The map
 * must be given through setColorAppliersMap before applyColors or any tag query, because every
 * lookup reads it without a null check. A "round_edges" token in the tag gives per-corner radii in
 * dp, and the query methods read colors and border widths back out of the same map.
 */
package com.zalnovio.app.layout;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.Utils;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class LayoutApplier {
	
	private static final String TAG = LayoutApplier.class.getName();
	
	/**
	 * Tag token read by parseRoundEdges; it is followed by one separator and four
	 * underscore-separated dp values in top-left, top-right, bottom-right, bottom-left order.
	 */
	private static final String KEY_ROUND_EDGES = "round_edges";
	/**
	 * Default blur and offsets for SolidBgColorApplier when no shadow is given.
	 */
	public static final float NO_SHADOW_VALUE = 0f;
	
	/**
	 * Created on the first getInstance call; every later call returns the same object.
	 */
	private static LayoutApplier mInstance;
	/**
	 * Style name, then state name (such as "default"), then the applier for that pair; each
	 * applier also stores its own Android state attribute in mState.
	 */
	private HashMap<String, HashMap<String, ColorApplier>> mColorAppliersMap;
	
	/**
	 * 
	 * Hide constructor for singleton pattern implementation
	 */
	private LayoutApplier() {
	}
	
	public static LayoutApplier getInstance() {
		if (mInstance == null) {
			mInstance = new LayoutApplier();
		}
		
		return mInstance;
	}
	
	/**
	 * Stores the caller's map itself, so entries the caller changes later are seen by later
	 * lookups.
	 */
	public void setColorAppliersMap(HashMap<String, HashMap<String, ColorApplier>> colorAppliersMap) {
		mColorAppliersMap = colorAppliersMap;
	}
	
	
	/**
	 * Only the first space-separated style in the tag is used; views without a String tag, or
	 * without a "default" applier for that style, give 0.
	 */
	public int getDefaultBgColorForView(View view) {
		int bgColor = 0;
		Object tag = view.getTag();
		if (tag != null && tag instanceof String) {
			String[] usedStyles = ((String) tag).split(" ");
			if (usedStyles != null && usedStyles.length > 0) {
				bgColor = getDefaultBgColorForTag(usedStyles[0]);
			}
		}
		
		return bgColor;
	}
	
	
	/**
	 * Returns null when either the style or the state has no entry.
	 */
	private ColorApplier getColorApplierForTag(String tag, String state) {
		HashMap<String, ColorApplier> colorAppliersForTag = mColorAppliersMap.get(tag);
		return (colorAppliersForTag != null) ? colorAppliersForTag.get(state) : null;
	}
	
	public int getDefaultBgColorForTag(String tag) {
		return getColorForTag(tag, "default");
	}
	
	
	/**
	 * Gives mColor only for solid, text and icon appliers; gradient and border appliers, and
	 * missing entries, give 0, so 0 cannot be told apart from a stored color of 0.
	 */
	public int getColorForTag(String tag, String state) {
		ColorApplier stateColor = getColorApplierForTag(tag, state);
		int color = 0;
		if (stateColor != null) {
			if (stateColor instanceof SolidBgColorApplier
					|| stateColor instanceof TextColorApplier
					|| stateColor instanceof IconColorApplier) {
				color = stateColor.mColor;
			}			
		}
		
		return color;
	}
	
	
	/**
	 * The border index is one of the BorderColorApplier side constants; an index outside the
	 * colors array, or no border applier, gives 0.
	 */
	public int getBorderColorForTag(String tag, String state, int border) {
		BorderColorApplier stateBorderColor = getBorderColorForTag(tag, state);
		int color = 0;
		if (stateBorderColor != null && border >= 0 && border < stateBorderColor.mColors.length) {
			color = stateBorderColor.mColors[border];
		}
		
		return color;
	}

	
	/**
	 * The index is checked against the colors array, so the widths array must be at least as long;
	 * the width is truncated, so 1.5 gives 1.
	 */
	public int getBorderHeightForTag(String tag, String state, int border) {
		BorderColorApplier stateBorderColor = getBorderColorForTag(tag, state);
		int height = 0;
		if (stateBorderColor != null && border >= 0 && border < stateBorderColor.mColors.length) {
			height = (int) stateBorderColor.mWidths[border];
		}
		
		return height;
	}
	
	
	/**
	 * Returns null unless the entry exists and is a BorderColorApplier.
	 */
	private BorderColorApplier getBorderColorForTag(String tag, String state) {
		ColorApplier stateColor = getColorApplierForTag(tag, state);
		
		if (stateColor != null && stateColor instanceof BorderColorApplier) {
			stateColor = (BorderColorApplier) stateColor;
		} else {
			stateColor = null;
		}
		
		return (BorderColorApplier) stateColor;
	}
	
	
	/**
	 * Reads the "default" SolidBgColorApplier's shadow color as the divider color and its shadow
	 * blur as the divider width; it returns true only when that color is nonzero, and the width is
	 * set only when the blur is nonzero, which needs the divider to have layout params.
	 */
	public boolean setListDividerForTag(View divider, String tag, boolean isRtl) {
		boolean isSetDivider = false;
		
		if (divider != null && divider instanceof ImageView) {
			ColorApplier colorApplier = getColorApplierForTag(tag, "default");
			if (colorApplier != null && colorApplier instanceof SolidBgColorApplier) {
				int color = ((SolidBgColorApplier) colorApplier).mShadowColor;
				if (color != 0) {
					((ImageView) divider).setImageDrawable(Utils.UI.createDrawableForScreenDivider(color, isRtl));
					float width = ((SolidBgColorApplier) colorApplier).mShadowBlur;
					if (width != 0) {
						divider.getLayoutParams().width = (int) width;
					}
					
					isSetDivider = true;
				}
			}
		}
		
		return isSetDivider;
	}
	
	
	/**
	 * Depth-first: each parent is styled before its children, so every view in the tree gets its
	 * own tag applied.
	 */
	public void applyColors(View view) {
		applyColorByTag(view);
		
		if (view instanceof ViewGroup) {
			ViewGroup viewAsVG = (ViewGroup) view;
			int childCount = viewAsVG.getChildCount();
			
			for (int i = 0; i < childCount; i++) {
				applyColors(viewAsVG.getChildAt(i));
			}
		}
	}
	
	
	/**
	 * Every style word is looked up, so appliers from later styles are added after earlier ones
	 * and, within the same state, draw on top of them.
	 */
	private void applyColorByTag(View view) {
		Object tag = view.getTag();
		if (tag != null && tag instanceof String) {
			String tagAsString = (String) tag;
			int[] roundEdges = parseRoundEdges(tagAsString);
			String[] usedStyles = tagAsString.split(" ");
			boolean isNeedToRemoveDrawable = true;
			
			for (String style: usedStyles) {
				HashMap<String, ColorApplier> colorAppliersForTag = mColorAppliersMap.get(style);
				if (colorAppliersForTag != null) {
					for (String state: colorAppliersForTag.keySet()) {
						ColorApplier stateColor = colorAppliersForTag.get(state);
						if (stateColor != null) {
							if (isNeedToRemoveDrawable) {
								// Cleared once, just before the first applier, because apply
								// reuses a background that is already a LayoutApplierDrawable;
								// without this, styling the same view again would stack duplicate
								// appliers. Views with no matching style keep their background.
								view.setBackgroundDrawable(null);
								isNeedToRemoveDrawable = false;
							}
							// The map's applier is shared by every view with that style, so the
							// clone keeps this view's corner radii and cached paint off the shared
							// entry; clones still share their color and width arrays.
							stateColor = stateColor.clone();
							stateColor.setRoundEdges(roundEdges);
							stateColor.apply(view);
						}						
					}
				}
			}
		}
	}
		
	/**
	 * Example: "card round_edges_8_8_0_0" skips "round_edges_" and reads "8", "8", "0", "0", each
	 * converted from dp to px. For "round_edges_8" the second substring starts past the end and
	 * throws, so the first corner keeps its value and the other corners stay 0; a bad number stops
	 * parsing the same way.
	 */
	private int[] parseRoundEdges(String tagText) {
		int[] result = new int[] {0, 0, 0, 0}; 
		int roundEdgesStartPos = tagText.indexOf(KEY_ROUND_EDGES);
		if (roundEdgesStartPos != -1) {
			try {
				int startPos = roundEdgesStartPos + KEY_ROUND_EDGES.length() + 1;
				
				for (int i = 0; i < 4; i++) {
					// The fourth value runs to the next underscore or, if none, to the end of the
					// whole tag.
					int edgeEndPos = tagText.indexOf("_", startPos);
					if (edgeEndPos == -1) {
						edgeEndPos = tagText.length();
					}
					
					String edgeToken = tagText.substring(startPos, edgeEndPos);
					result[i] = Utils.UI.convertDpToPx(Integer.parseInt(edgeToken));
					startPos = edgeEndPos + 1;
				}
			} catch (NumberFormatException ex) {
				Log.e(TAG, ex.toString());
			} catch (StringIndexOutOfBoundsException ex) {
				Log.e(TAG, ex.toString());
			}
		}
		
		return result;
	}
	
	////////////////////////////// Nested classes /////////////////////////////
	
	private static class LayoutApplierDrawable extends StateListDrawable {

		/**
		 * State attribute to its appliers, in the order they were added.
		 */
		private SparseArray<ArrayList<ColorApplier>> mColorAppliers;

		public LayoutApplierDrawable() {
			mColorAppliers = new SparseArray<ArrayList<ColorApplier>>();
		}

		public void addColorApplier(ColorApplier colorApplier) {
			ArrayList<ColorApplier> mColorAppliersForState = mColorAppliers.get(colorApplier.mState);
			if (mColorAppliersForState == null) {
				mColorAppliersForState = new ArrayList<ColorApplier>();
			}
			mColorAppliersForState.add(colorApplier);
			// Needed because a newly created list is not yet stored in the array.
			mColorAppliers.put(colorApplier.mState, mColorAppliersForState);
		}

		@Override
		public void draw(Canvas canvas) {
			// If the current state has no appliers, the enabled list is drawn instead, so a view
			// styled only for "enabled" looks the same when pressed or disabled.
			int state = getSingleState(getState());
			ArrayList<ColorApplier> mColorAppliersForState = mColorAppliers.get(state);
			if (mColorAppliersForState == null) {
				mColorAppliersForState = mColorAppliers.get(android.R.attr.state_enabled);
			}
			if (mColorAppliersForState != null) {
				for (ColorApplier colorApplier : mColorAppliersForState) {
					colorApplier.draw(canvas, this);
				}
			}
		}
		
		
		/**
		 * Priority is pressed, then checked, then selected, then enabled; a set without
		 * state_enabled always maps to state_empty. Example: {enabled, selected, pressed} gives
		 * state_pressed.
		 */
		private int getSingleState(int[] states) {
			boolean isPressed = false;
			boolean isSelected = false;
			boolean isEnabled = false;
			boolean isChecked = false;
			for (int i = 0; i < states.length; i++) {
				if (states[i] == android.R.attr.state_pressed) {
					isPressed = true;
				} else if (states[i] == android.R.attr.state_selected) {
					isSelected = true;
				} else if (states[i] == android.R.attr.state_enabled) {
					isEnabled = true;
				} else if (states[i] == android.R.attr.state_checked) {
					isChecked = true;
				}
			}
			int state = android.R.attr.state_empty;
			if (isEnabled) {
				if (isPressed) {
					state = android.R.attr.state_pressed;
				} else if (isChecked) {
					state = android.R.attr.state_checked;
				} else if (isSelected) {
					state = android.R.attr.state_selected;
				} else {
					state = android.R.attr.state_enabled;
				}
			}
			
			return state;
		}

		/**
		 * Alpha and color filters set on this drawable do not change drawing, since each applier
		 * draws with its own paint.
		 */
		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}

		/**
		 * Invalidates on every change so draw reruns with the new state; no child drawables are
		 * added to the state list for it to switch between.
		 */
		@Override
		protected boolean onStateChange(int[] stateSet) {
			invalidateSelf();
			return super.onStateChange(stateSet);
		}
	}
	
	
	/**
	 * Base for one styling rule tied to one Android state attribute; background subclasses draw
	 * into the shared LayoutApplierDrawable, while text and icon subclasses override apply and are
	 * never added to it.
	 */
	public static abstract class ColorApplier {
		/**
		 * Indices into mRoundEdge, in the same order parseRoundEdges fills them.
		 */
		protected static final int TL_CORNER = 0;
		protected static final int TR_CORNER = 1;
		protected static final int BR_CORNER = 2;
		protected static final int BL_CORNER = 3;
		protected static final int NO_ROUND_EDGE = 0;

		protected int mColor;
		protected int mState;
		
		protected int[] mRoundEdge = new int[] {NO_ROUND_EDGE, NO_ROUND_EDGE, NO_ROUND_EDGE, NO_ROUND_EDGE};
		/**
		 * First nonzero corner radius; a nonzero value makes the background subclasses take their
		 * rounded path.
		 */
		protected int mRoundEdgeSize = NO_ROUND_EDGE;
		/**
		 * Created on first draw and kept, so a solid applier's color and a border's stroke style
		 * are fixed at that point.
		 */
		protected Paint mPaint;
		
		public ColorApplier(int state) {
			mState = state;
		}
		
		
		/**
		 * Reuses the view's LayoutApplierDrawable when there is one, so appliers for several
		 * states and styles share one background.
		 */
		public void apply(View view) {
			LayoutApplierDrawable drawable = null;
			Drawable bgDrawable = view.getBackground();
			if (bgDrawable != null && bgDrawable instanceof LayoutApplierDrawable) {
				drawable = (LayoutApplierDrawable) bgDrawable;
			} else {
				drawable = new LayoutApplierDrawable();
			}

			drawable.addColorApplier(this);
			view.setBackgroundDrawable(drawable);
		}


		/**
		 * Keeps the given array itself; for {0, 12, 12, 0} the size becomes 12, and an all-zero
		 * array leaves the size unchanged.
		 */
		public void setRoundEdges(int[] roundEdges) {
			mRoundEdge = roundEdges;
			
			for (int i = 0; i < mRoundEdge.length; i++) {
				if (mRoundEdge[i] != 0) {
					mRoundEdgeSize = mRoundEdge[i];
					break;
				}
			}
		}


		/**
		 * Draws nothing unless a subclass overrides it.
		 */
		public void draw(Canvas canvas, Drawable drawable) {}
		
		
		/**
		 * Builds a clockwise outline from the top edge, giving each corner either a sharp point or
		 * a quarter arc inside a square twice its radius; coordinates start at (0,0) and use only
		 * the bounds' width and height. Example: width 100 with top-right radius 10 starts at
		 * (90,0) and arcs through the rect (80,0,100,20) from 270° to reach (100,10).
		 */
		protected void drawRoundEdges(Drawable drawable, Canvas canvas, Paint paint) {
			int width = drawable.getBounds().width();
			int height = drawable.getBounds().height();
		    boolean isOldAntiAlias = paint.isAntiAlias();
		    paint.setAntiAlias(true);
			Path path = new Path();
			path.reset();
			RectF rect = new RectF();
			path.moveTo(width - mRoundEdge[TR_CORNER] , 0);
			if (mRoundEdge[TR_CORNER] == NO_ROUND_EDGE) {
				path.lineTo(width, 0);
			} else {
				rect.set(width - mRoundEdge[TR_CORNER] * 2, 0, width, mRoundEdge[TR_CORNER] * 2);
				path.arcTo(rect, 270, 90);
			}
			
			if (mRoundEdge[BR_CORNER] == NO_ROUND_EDGE) {
				path.lineTo(width, height);
			} else {
				rect.set(width - mRoundEdge[BR_CORNER] * 2, height - mRoundEdge[BR_CORNER] * 2, width, height);
				path.arcTo(rect, 0, 90);
			}
			
			if (mRoundEdge[BL_CORNER] == NO_ROUND_EDGE) {
				path.lineTo(0, height);
			} else {
				rect.set(0, height - mRoundEdge[BL_CORNER] * 2, mRoundEdge[BL_CORNER] * 2, height);
				path.arcTo(rect, 90, 90);
			}

			if (mRoundEdge[TL_CORNER] == NO_ROUND_EDGE) {
				path.lineTo(0, 0);
			} else {
				rect.set(0, 0, mRoundEdge[TL_CORNER] * 2, mRoundEdge[TL_CORNER] * 2);
				path.arcTo(rect, 180, 90);
			}
			path.close();

			canvas.drawPath(path, paint);
			// Restores the caller's anti-alias setting, since the paint is cached and shared by
			// later draws.
			paint.setAntiAlias(isOldAntiAlias);
		}
		
		
		protected abstract ColorApplier clone();
	}
	
	
	/**
	 * Its shadow color and blur are not drawn here; setListDividerForTag reads them as divider
	 * color and width.
	 */
	public static class SolidBgColorApplier extends ColorApplier {
		private int mShadowColor = 0;
		private float mShadowBlur = NO_SHADOW_VALUE;
		private float mShadowX = NO_SHADOW_VALUE;
		private float mShadowY = NO_SHADOW_VALUE;
		
		public SolidBgColorApplier(int color, int state, int shadowColor, float blur, float x, float y) {
			super(state);
			mColor = color;
			mShadowColor = shadowColor;
			mShadowBlur = blur;
			mShadowX = x;
			mShadowY = y;
		}
		
		public SolidBgColorApplier(int color, int state) {
			this(color, state, 0, NO_SHADOW_VALUE, NO_SHADOW_VALUE, NO_SHADOW_VALUE);
		}

		@Override
		public void draw(Canvas canvas, Drawable drawable) {
			// Without rounding, drawColor fills the whole canvas clip; with rounding, the cached
			// fill paint follows the corner outline.
			if (mRoundEdgeSize == NO_ROUND_EDGE) {
				canvas.drawColor(mColor);				
			} else {
				if (mPaint == null) {
					mPaint = new Paint();
					mPaint.setColor(mColor);
					mPaint.setStyle(Paint.Style.FILL);
				}						
				drawRoundEdges(drawable, canvas, mPaint);
			} 
		}

		@Override
		protected ColorApplier clone() {
			return new SolidBgColorApplier(mColor, mState, mShadowColor, mShadowBlur, mShadowX, mShadowY);
		}
	}
	
	
	public static class GradientBgColorApplier extends ColorApplier {
		public static final int ORIENTATION_VERTICAL = 0;
		public static final int ORIENTATION_HORIZONTAL = 1;
		public static final int ORIENTATION_DIAGONAL = 2;
		public static final int ORIENTATION_DIAGONAL2 = 3;
		public static final int ORIENTATION_RADIAL = 4;

		private int mOrientation;
		private int[] mColors;
		private float[] mPositions;
		
		public GradientBgColorApplier(int[] colors, float[] positions, int orientation, int state) {
			super(state);
			mOrientation = orientation;
			mColors = colors;
			mPositions = positions;
		}
		
		@Override
		public void draw(Canvas canvas, Drawable drawable) {
			// A new shader is built on each draw so it fits the current bounds; an orientation
			// outside the five constants draws nothing.
			Shader shader = null;
			Rect bounds = drawable.getBounds();
			
			switch(mOrientation) {
				case ORIENTATION_VERTICAL:
					shader = new LinearGradient(0, 0, 0, bounds.height(), mColors, mPositions, Shader.TileMode.CLAMP);
					break;
				case ORIENTATION_HORIZONTAL:
					shader = new LinearGradient(0, 0, bounds.width(), 0, mColors, mPositions, Shader.TileMode.CLAMP);
					break;
				case ORIENTATION_DIAGONAL:
					shader = new LinearGradient(0, 0, bounds.width(), bounds.height(), mColors, mPositions, Shader.TileMode.CLAMP);
					break;
				case ORIENTATION_DIAGONAL2:
					shader = new LinearGradient(0, bounds.height(), bounds.width(), 0, mColors, mPositions, Shader.TileMode.CLAMP);
					break;
				case ORIENTATION_RADIAL:
					// Centered, with the larger side as radius: 200x100 bounds give center
					// (100,50) and radius 200.
					shader = new RadialGradient(bounds.width() / 2, bounds.height() / 2, 
							Math.max(bounds.height(), bounds.width()), mColors, mPositions, Shader.TileMode.CLAMP);
					break;
			}
			
			if (shader != null) {
				if (mPaint == null) {
					mPaint = new Paint();
				}

				mPaint.setShader(shader);
				
				if (mRoundEdgeSize == NO_ROUND_EDGE) {
					canvas.drawPaint(mPaint);					
				} else {
					drawRoundEdges(drawable, canvas, mPaint);
				} 
			}
		}

		@Override
		protected ColorApplier clone() {
			return new GradientBgColorApplier(mColors, mPositions, mOrientation, mState);
		}
	}
	
	
	/**
	 * Side indices for mColors and mWidths; note this order differs from the corner order. A side
	 * is drawn only when its color is nonzero and its width is not -1.
	 */
	public static class BorderColorApplier extends ColorApplier {
		public static final int TOP_BORDER = 0;
		public static final int BOTTOM_BORDER = 1;
		public static final int RIGHT_BORDER = 2;
		public static final int LEFT_BORDER = 3;
		
		int[] mColors;
		float[] mWidths;
		
		public BorderColorApplier(int[] colors, float[] widths, int state) {
			super(state);
			mColors = colors;
			mWidths = widths;
		}

		@Override
		public void draw(Canvas canvas, Drawable drawable) {
			Rect bounds = drawable.getBounds();
			
			if (mPaint == null) {
				mPaint = new Paint();
				mPaint.setStyle(Paint.Style.STROKE);
			}
			
			if (mRoundEdgeSize == NO_ROUND_EDGE) {
				setBorder(canvas, TOP_BORDER, 0, 0, bounds.width(), 0);
				setBorder(canvas, BOTTOM_BORDER, 0, bounds.height(), bounds.width(), bounds.height());
				setBorder(canvas, RIGHT_BORDER, bounds.width(), 0, bounds.width(), bounds.height());
				setBorder(canvas, LEFT_BORDER, 0, 0, 0, bounds.height());
			} else {
				// A rounded border is one rounded rect using the first enabled side's color and
				// width and mRoundEdgeSize for every corner: colors {0, red, …} with widths {-1,
				// 2, …} draw red at width 2.
				int color = 0;
				float width = -1;
				for (int i = 0; i < 4; i++) {
					if (mColors[i] != 0 && mWidths[i] != -1) {
						color = mColors[i];
						width = mWidths[i];
						break;
					}
				}
				
				if (width != -1 && color != 0) {
				    boolean isOldAntiAlias = mPaint.isAntiAlias();
				    mPaint.setAntiAlias(true);
				    mPaint.setDither(false);
				    mPaint.setStrokeJoin(Paint.Join.ROUND);
				    mPaint.setStrokeCap(Paint.Cap.BUTT);
				    mPaint.setPathEffect(new CornerPathEffect(width));
					mPaint.setColor(color);
					mPaint.setStrokeWidth(width);

					canvas.drawRoundRect(new RectF(bounds), mRoundEdgeSize, mRoundEdgeSize, mPaint);
					mPaint.setAntiAlias(isOldAntiAlias);					
				}
			}
		}
		
		private void setBorder(Canvas canvas, int border, int startX, int startY, int stopX, int stopY) {
			if (mColors[border] != 0 && mWidths[border] != -1) {
				mPaint.setColor(mColors[border]);
				mPaint.setStrokeWidth(mWidths[border]);
				canvas.drawLine(startX, startY, stopX, stopY, mPaint);
			}			
		}

		@Override
		protected ColorApplier clone() {
			return new BorderColorApplier(mColors, mWidths, mState);
		}
	}
	
	
	public static class TextColorApplier extends ColorApplier {
		/**
		 * -1 marks a shadow value as unset; apply sets a shadow only when none of the four is -1.
		 */
		private float mBlur = -1;
		private int mShadowColor = -1;
		private float mX = -1;
		private float mY = -1;

		/**
		 * Single-state sets used both to read the view's current colors and as entries in the new
		 * list.
		 */
		private final int[] DEFAULT_STATE = new int[] {android.R.attr.state_enabled};
		private final int[] CLICKED_STATE = new int[] {android.R.attr.state_pressed};
		private final int[] SELECTED_STATE = new int[] {android.R.attr.state_selected};
		private final int[] CHECKED_STATE = new int[] {android.R.attr.state_checked};
		private final int[] DISABLED_STATE = new int[] {android.R.attr.state_empty};

		private TextColorApplier(int state) {
			super(state);
			mColor = -1;
		}
		
		public TextColorApplier(int color, float blur, int shadowColor, float x, float y, int state) {
			this(state);
			mColor = color;
			// A blur of 0 is replaced with a tiny value because setShadowLayer removes the shadow
			// when the radius is 0.
			mBlur = (blur == 0) ? 0.0001f : blur;
			mShadowColor = shadowColor;
			mX = x;
			mY = y;
		}


		@Override
		public void apply(View view) {
			// Views that are not TextViews are left unchanged.
			if (view instanceof TextView) {
				TextView textView = (TextView) view;

				addStateColor(textView);

				if (mShadowColor != -1 && mX != -1 && mY != -1 && mBlur != -1) {
					textView.setShadowLayer(mBlur, mX, mY, mShadowColor);
				}
			}
		}
		
		
		private void addStateColor(TextView textView) {
			ColorStateList currentStateList = textView.getTextColors();
			
			// Keep the view's existing per-state colors and replace only this applier's state.
			int enabledColor = (mState == android.R.attr.state_enabled)
					? mColor : currentStateList.getColorForState(DEFAULT_STATE, 0);
			int clickedColor = (mState == android.R.attr.state_pressed)
					? mColor : currentStateList.getColorForState(CLICKED_STATE, 0);
			int selectedColor = (mState == android.R.attr.state_selected)
					? mColor : currentStateList.getColorForState(SELECTED_STATE, 0);
			int disabledColor = (mState == android.R.attr.state_empty)
					? mColor : currentStateList.getColorForState(DISABLED_STATE, 0);
			int checkedColor = (mState == android.R.attr.state_checked)
					? mColor : currentStateList.getColorForState(CHECKED_STATE, 0);
			
			// A color of 0, whether read from the view or stored here, counts as absent and gets
			// no entry.
			int arraySize = 0;
			if (enabledColor != 0) {
				arraySize++;
			}
			if (clickedColor != 0) {
				arraySize++;
			}
			if (selectedColor != 0) {
				arraySize++;
			}
			if (disabledColor != 0) {
				arraySize++;
			}
			if (checkedColor != 0) {
				arraySize++;
			}

			int[][] states = new int[arraySize][];
			int[] colors = new int[arraySize];
			// The order matters, because ColorStateList returns the first entry that matches.
			// Selected, pressed and checked come before the enabled entry so that they win over it.
			int i = 0;
			if (selectedColor != 0) {
				states[i] = SELECTED_STATE;
				colors[i] = selectedColor;
				i++;
			}
			if (clickedColor != 0) {
				states[i] = CLICKED_STATE;
				colors[i] = clickedColor;
				i++;
			}
			if (checkedColor != 0) {
				states[i] = CHECKED_STATE;
				colors[i] = checkedColor;
				i++;
			}
			if (enabledColor != 0) {
				states[i] = DEFAULT_STATE;
				colors[i] = enabledColor;
				i++;
			}
			if (disabledColor != 0) {
				states[i] = DISABLED_STATE;
				colors[i] = disabledColor;
				i++;
			}
			
			// Example: a view whose list gives only enabled X, styled by a pressed applier Y, ends
			// with [pressed Y, enabled X].
			ColorStateList newStateList = new ColorStateList(states, colors);
			textView.setTextColor(newStateList);
		}

		@Override
		protected ColorApplier clone() {
			return new TextColorApplier(mColor, mBlur, mShadowColor, mX, mY, mState);
		}
		
	}

	/**
	 * Tints an ImageView's image by multiplying it with mColor.
	 */
	public static class IconColorApplier extends ColorApplier {
		
		public IconColorApplier(int color, int state) {
			super(state);
			mColor = color;
		}

		@Override
		protected ColorApplier clone() {
			return new IconColorApplier(mColor, mState);
		}
		
		@Override
		public void apply(View view) {
			// Only the enabled-state applier acts, and the view must be an ImageView or the cast
			// throws ClassCastException.
			if (android.R.attr.state_enabled == mState) {
				ImageView iv = (ImageView) view;
				iv.setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);
			}
		}
	}	
}
