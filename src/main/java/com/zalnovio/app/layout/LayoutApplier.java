/*
 * Styles a view tree from the space-separated string tags on its views, using a map from tag token
 * to named ColorApplier prototypes that setColorAppliersMap must supply before anything else is
 * called. applyColors walks the tree depth first; for every token of a view's tag, each matching
 * applier is cloned, given the corner radii parsed from a round_edges token, and applied.
 * Background appliers stack into one LayoutApplierDrawable per view, which on each draw picks the
 * appliers for the pressed, selected or default state and lets them paint in insertion order. Text
 * and icon appliers instead set text colors, shadows or an image color filter directly on the
 * view.
 */
package com.zalnovio.app.layout;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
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

public class LayoutApplier {

	/**
	 * Marker inside a tag for corner radii, followed by four underscore-separated dp values in the
	 * order top-left, top-right, bottom-right, bottom-left.
	 */
	private static final String KEY_ROUND_EDGES = "round_edges";

    private static LayoutApplier mInstance;
    private static final String TAG = LayoutApplier.class.getName();
	
	/**
	 * The outer key is one tag token; the inner keys name appliers, and only "default" has meaning
	 * here, for getDefaultBgColorForTag. This is null until setColorAppliersMap runs, and every
	 * lookup below dereferences it.
	 */
	private HashMap<String, HashMap<String, ColorApplier>> mColorAppliersMap;
    
    private LayoutApplier() { }
    
    /**
     * Lazily creates the one shared instance on the first call.
     */
    public static LayoutApplier getInstance() {
        if (mInstance == null) {
            mInstance = new LayoutApplier();
        }
        return mInstance;
    }
    
    public void setColorAppliersMap(HashMap<String, HashMap<String, ColorApplier>> map) {
    	mColorAppliersMap = map;
    }
    
    /**
     * Only the first space-separated token of a String tag is consulted; a missing or non-String
     * tag gives 0.
     */
    public int getDefaultBgColorForView(View view) {
    	int bgColor = 0;
    	Object tagObject = view.getTag();
        if (tagObject != null && tagObject instanceof String) {
            String tag = (String) tagObject;
            String[] tags = tag.split(" ");
            if (tags.length != 0) {
            	String identifier = tags[0];
            	bgColor = getDefaultBgColorForTag(identifier);
            } 

        }
        
        return bgColor;
    }
    
    /**
     * Returns the color of the applier stored under "default" for this token: a solid fill color,
     * or a text color. Any other applier kind, or no entry, yields 0, which callers cannot tell
     * apart from a transparent color.
     */
    public int getDefaultBgColorForTag(String tag) {
    	HashMap<String, ColorApplier> appliers = mColorAppliersMap.get(tag);
        if (appliers != null) {
            ColorApplier applier = appliers.get("default");
            
            if (applier != null) {
                if (applier instanceof SolidBgColorApplier) {
                	return ((SolidBgColorApplier)applier).mColor;
                }
                
                else if (applier instanceof TextColorApplier) {
                	return ((TextColorApplier)applier).mTextColor;
                }
            }
        }
        
        return 0;
    }
    
    /**
     * Parents are styled before their children, and every view in the tree is visited once per
     * call.
     */
    public void applyColors(View view) {
        applyColorByTag(view);
        
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                applyColors(vg.getChildAt(i));
            }
        }
    }
    
    private void applyColorByTag(View view) {
        Object tagObject = view.getTag();
        if (tagObject != null && tagObject instanceof String) {
            String tag = (String) tagObject;
            
            // Radii are parsed once per view and handed to all its appliers, whichever token they
            // come from.
            int[] roundEdges = parseRoundEdges(tag);
            String[] tags = tag.split(" ");
            for (String currentTag : tags) {
                HashMap<String, ColorApplier> appliers = mColorAppliersMap.get(currentTag);
                if (appliers != null) {
                    for (String key : appliers.keySet()) {
                        ColorApplier applier = appliers.get(key);
                        if (applier != null) {
                        	// Cloning keeps per-view radii off the prototype in the map, which
                        	// other views reuse, and registers a separate object in each view's
                        	// drawable. The clone shares the prototype's color, width and position
                        	// arrays.
                        	applier = applier.clone();
                        	applier.setRoundEdges(roundEdges);
                            // Background appliers add themselves to the view's drawable in this
                            // order, so a later token paints over an earlier one.
                            applier.apply(view);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Example: the tag "card round_edges_8_8_0_0" finds the key, skips it and its underscore, then
     * reads 8, 8, 0 and 0, each up to the next underscore and the last up to the end of the tag,
     * converting each from dp to px. Without the key, all four radii stay 0. If a value fails to
     * parse, the error is logged and the radii read so far are returned, with the rest left at 0.
     */
    private int[] parseRoundEdges(String tag) {
    	int[] result = new int[4];
    	int i = tag.indexOf(KEY_ROUND_EDGES);

        try {
	    	if (i != -1) {
	    		int index = 0;
	    		int offset = i + KEY_ROUND_EDGES.length() + 1;
	    		while (index < 4) {
		    		int nextIndex = tag.indexOf("_", offset);
		    		if (nextIndex == -1) {
		    			nextIndex = tag.length();
		    		}
		    		
		    		String value = tag.substring(offset, nextIndex);
		    		result[index] = Utils.convertDpToPx(Integer.parseInt(value));
		    		offset = nextIndex + 1;
		    		
		    		index++;
	    		}
	    		
	    	}
        }
        catch (NumberFormatException ex) {
            Log.e(TAG, ex.toString());
        }
    	
    	return result;
    }

    /**
     * Apply global styling
     */
    public static abstract class ColorApplier {
    	
    	/**
    	 * A corner whose radius equals this is drawn square.
    	 */
    	protected static final int NO_ROUND_EDGE = 0;
		protected int mState;
    	/**
    	 * Per-corner radii are indexed by the corner constants below; mRoundEdgeSize holds the one
    	 * radius actually used for every rounded corner.
    	 */
    	protected int[] mRoundEdge = new int[4];
    	protected int mRoundEdgeSize = 0;
    	
    	protected static final int TL_CORNER = 0;
    	protected static final int TR_CORNER = 1;
    	protected static final int BR_CORNER = 2;
    	protected static final int BL_CORNER = 3;
    	
	    /**
	     * The state is 0 for the default look, or android.R.attr.state_pressed or state_selected,
	     * the only other keys LayoutApplierDrawable draws from.
	     */
	    public ColorApplier(int state) {
	        mState = state;
        }
	    
	    public void apply(View view) {
            Drawable backgroundDrawable = view.getBackground();
            // A background of the view's own, such as a button's, gives way to the colours.
            if (!(backgroundDrawable instanceof LayoutApplierDrawable)) {
                backgroundDrawable = new LayoutApplierDrawable();
            }

            ((LayoutApplierDrawable)backgroundDrawable).addColorApplier(this);
            view.setBackgroundDrawable(backgroundDrawable);
        }
	    
	    /**
	     * Takes the first non-zero entry as the radius for all rounded corners. Example: {0, 12,
	     * 12, 0} gives mRoundEdgeSize 12, while all zeros leave it at 0, which the draw methods
	     * read as no rounding.
	     */
	    public void setRoundEdges(int[] roundEdge) {
	    	mRoundEdge = roundEdge;
	    	for (int i = 0; i < mRoundEdge.length; i++) {
	    		if (mRoundEdge[i] != NO_ROUND_EDGE) {
	    			mRoundEdgeSize = mRoundEdge[i];
	    			break;
	    		}
	    	}
	    }
	    
	    public void draw(Canvas canvas, Drawable drawable) { }
	    
	    /**
	     * Fills a rounded rectangle over the bounds, then paints a plain rectangle over the
	     * quadrant of each corner whose radius is zero, squaring that corner. Example: for bounds
	     * of 100 by 40 with a top-left radius of 0, the rectangle from (0,0) to (50,20) covers
	     * that rounded corner.
	     */
	    protected void drawRoundEdges(Drawable drawable, Canvas canvas, Paint paint) {
	    	canvas.drawRoundRect(new RectF(drawable.getBounds()), mRoundEdgeSize, mRoundEdgeSize, paint);

	        int w = drawable.getBounds().width();
            int h = drawable.getBounds().height();

            if (mRoundEdge[TL_CORNER] == NO_ROUND_EDGE) {
            	canvas.drawRect(new Rect(0, 0, w / 2, h / 2), paint);
            }
            
            if (mRoundEdge[TR_CORNER] == NO_ROUND_EDGE) {
            	canvas.drawRect(new Rect(w / 2, 0, w, h / 2), paint);
            }
            
            if (mRoundEdge[BR_CORNER] == NO_ROUND_EDGE) {
            	canvas.drawRect(new Rect(w / 2, h / 2, w, h), paint);
            }
            
            if (mRoundEdge[BL_CORNER] == NO_ROUND_EDGE) {
            	canvas.drawRect(new Rect(0, h / 2, w / 2, h), paint);
            }
	    }
	    
	    /**
	     * Each subclass returns a fresh applier with the same settings but with round edges unset,
	     * which applyColorByTag sets afterwards.
	     */
	    @Override
	    protected abstract ColorApplier clone();
    }
    
    private static class LayoutApplierDrawable extends StateListDrawable {
        /**
         * Appliers are grouped by their state value and kept in the order they were added.
         */
        private SparseArray<ArrayList<ColorApplier>> mColorAppliers = new SparseArray<ArrayList<ColorApplier>>();
        
        public LayoutApplierDrawable() { }
        
        /**
         * Appliers for the same state accumulate, so several tokens can layer fills and borders.
         */
        public void addColorApplier(ColorApplier colorApplier) {
        	ArrayList<ColorApplier> stateColorAppliers = mColorAppliers.get(colorApplier.mState);
        	if (stateColorAppliers == null) {
        		stateColorAppliers = new ArrayList<ColorApplier>();
        	}
        	
        	stateColorAppliers.add(colorApplier);
            mColorAppliers.put(colorApplier.mState, stateColorAppliers);
        }
        
        @Override
        public void draw(Canvas canvas) {
        	// If no list exists for the chosen state, the default list (key 0) is drawn; with
        	// neither, nothing is drawn. Example: a pressed view whose only lists are for default
        	// and selected draws the default list.
        	int state = getSingleState(this.getState());
        	ArrayList<ColorApplier> stateColorAppliers = mColorAppliers.get(state);
        	if (stateColorAppliers == null) {
        		stateColorAppliers = mColorAppliers.get(0);
        	}
        	if (stateColorAppliers == null) {
        		return;
        	}
        	
            for (ColorApplier colorApplier : stateColorAppliers) {
                colorApplier.draw(canvas, this);
            }
        }
        
        /**
         * Reduces the state set to one key: pressed wins as soon as it is seen, otherwise selected
         * if it is present, otherwise 0.
         */
        private int getSingleState(int[] stateSet) {
	        int result = android.R.attr.state_pressed;
	        boolean selected = false;
	        for (int i = 0; i < stateSet.length; i++) {
        		if (stateSet[i] == android.R.attr.state_pressed) {
        			return result;
        		}
        		
        		else if (stateSet[i] == android.R.attr.state_selected) {
        			selected = true;
        		}
	        }
	        
	        return selected ? android.R.attr.state_selected : 0;
        }
        
        @Override
        protected boolean onStateChange (int[] stateSet) {
            // No state entries are ever added to this drawable, so the redraw is requested here so
            // that the new state's appliers get drawn.
            invalidateSelf();
            return super.onStateChange(stateSet);
        }
        
        @Override
        public void setColorFilter(ColorFilter cf) { }

        @Override
        public void setAlpha(int alpha) { }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
    
    public static class SolidBgColorApplier extends ColorApplier {
    	private int mColor;
    	
    	public SolidBgColorApplier(int color, int state) {
    		super(state);
    		mColor = color;
    	}

        @Override
        public void draw(Canvas canvas, Drawable drawable) {
        	// Without rounding, drawColor floods the whole canvas clip with the color.
        	if (mRoundEdgeSize == 0) {
        		canvas.drawColor(mColor);
        	}
        	else {
        		Paint paint = new Paint();
        		paint.setColor(mColor);
        		paint.setStyle(Paint.Style.FILL);
        		drawRoundEdges(drawable, canvas, paint);
        	}
        }

	    @Override
	    protected ColorApplier clone() {
		    return new SolidBgColorApplier(mColor, mState);
	    }
    }
    
    public static class GradientBgColorApplier extends ColorApplier {
    	/**
    	 * Vertical runs top to bottom, horizontal left to right, diagonal from top-left to
    	 * bottom-right, diagonal2 from bottom-left to top-right, and radial outward from the
    	 * center with a radius of the larger side.
    	 */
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
        	Rect bounds = drawable.getBounds();
        	Shader gradient = null;
        	// An orientation outside these values leaves the gradient null, and nothing is drawn.
        	switch (mOrientation) {
        	case ORIENTATION_VERTICAL:
        		gradient = new LinearGradient(0, 0, 0, bounds.height(), mColors, mPositions, Shader.TileMode.CLAMP);
        		break;
        		
        	case ORIENTATION_HORIZONTAL:
        		gradient = new LinearGradient(0, 0, bounds.width(), 0, mColors, mPositions, Shader.TileMode.CLAMP);
        		break;
        		
        	case ORIENTATION_DIAGONAL:
        		gradient = new LinearGradient(0, 0, bounds.width(), bounds.height(), mColors, mPositions, Shader.TileMode.CLAMP);
        		break;
        		
        	case ORIENTATION_DIAGONAL2:
        		gradient = new LinearGradient(0, bounds.height(), bounds.width(), 0, mColors, mPositions, Shader.TileMode.CLAMP);
        		break;
        		
        	case ORIENTATION_RADIAL:
        		// Example: bounds of 200 by 100 give a center at (100, 50) and a radius of 200.
        		gradient = new RadialGradient(bounds.width() / 2, bounds.height() / 2, Math.max(bounds.height(), bounds.width()),
        				mColors, mPositions, Shader.TileMode.CLAMP);
        		break;
        	}
        	
        	if (gradient != null) {
        		Paint paint = new Paint();
        		paint.setShader(gradient);
        		if (mRoundEdgeSize == 0) {
        			canvas.drawPaint(paint);
        		}
        		else {
        			drawRoundEdges(drawable, canvas, paint);
        		}
        	}
        }

		@Override
		protected ColorApplier clone() {
			return new GradientBgColorApplier(mColors, mPositions, mOrientation, mState);
		}
    }
    
    public static class BorderColorApplier extends ColorApplier {
    	/**
    	 * These index into mColors and mWidths; a -1 in either array at a side's index leaves that
    	 * side undrawn.
    	 */
    	private static final int TOP_BORDER = 0;
    	private static final int BOTTOM_BORDER = 1;
    	private static final int RIGHT_BORDER = 2;
    	private static final int LEFT_BORDER = 3;
    	
    	int[] mColors;
    	float[] mWidths;
    	Paint mPaint;
    	/**
    	 * Both are set on each draw so that setBorder can reach the current canvas and paint.
    	 */
    	Canvas mCanvas;

    	
    	public BorderColorApplier(int[] colors, float[] widths, int state) {
    		super(state);
    		mColors = colors;
    		mWidths = widths;
    	}
    	
		@Override
        public void draw(Canvas canvas, Drawable drawable) {
			mCanvas = canvas;
			
			Rect bounds = drawable.getBounds();
			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.STROKE);
			
			if (mRoundEdgeSize == 0) {
				setBorder(TOP_BORDER, 0, 0, bounds.width(), 0);
				setBorder(BOTTOM_BORDER, 0, bounds.height(), bounds.width(), bounds.height());
				setBorder(RIGHT_BORDER, bounds.width(), 0, bounds.width(), bounds.height());
				setBorder(LEFT_BORDER, 0, 0, 0, bounds.height());
			}
			else {
				// With rounded corners the sides are not drawn separately; the first side with
				// both a color and a width supplies them for one rounded outline around all four
				// sides.
				for (int i = 0; i < 4; i++) {
					if (mColors[i] != -1 && mWidths[i] != -1) {
						mPaint.setColor(mColors[i]);
						mPaint.setStrokeWidth(mWidths[i]);
						mCanvas.drawRoundRect(new RectF(bounds), mRoundEdgeSize, mRoundEdgeSize, mPaint);
						break;
					}
				}
			}
        }
		
		private void setBorder(int border, int startX, int startY, int stopX, int stopY) {
			if (mColors[border] != -1 && mWidths[border] != -1) {
				mPaint.setColor(mColors[border]);
				mPaint.setStrokeWidth(mWidths[border]);
				mCanvas.drawLine(startX, startY, stopX, stopY, mPaint);
			}
		}

		@Override
		protected ColorApplier clone() {
			return new BorderColorApplier(mColors, mWidths, mState);
		}
    }
    
    public static class TextColorApplier extends ColorApplier {
        /**
         * A value of -1 marks a field as unset; the shadow is applied only when none of its four
         * values is -1.
         */
        private int mTextColor = -1;
        private float mBlur = -1;
    	private int mShadowColor = -1;
    	private float mX = -1;
    	private float mY = -1;
    	
    	/**
    	 * The empty set matches any state, so DEFAULT_STATE has to be the last entry of a
    	 * ColorStateList.
    	 */
    	private final int[] DEFAULT_STATE = new int[0];
    	private final int[] CLICKED_STATE = new int[] { android.R.attr.state_pressed };
    	private final int[] SELECTED_STATE = new int[] { android.R.attr.state_selected };
    	
		public TextColorApplier(int textColor, float blur, int shadowColor,
				float x, float y, int state) {
			super(state);
			mTextColor = textColor;
			// a zero blur radius would remove the shadow layer, so use a tiny one instead
			mBlur = blur == 0 ? 0.0001f : blur;
			mShadowColor = shadowColor;
			mX = x;
			mY = y;
		}
        
        /**
         * Nothing is added to the background drawable here, and views that are not TextViews are
         * left untouched.
         */
        @Override
        public void apply(View view) {
        	if (view instanceof TextView) {
                TextView textView = (TextView) view;
                
        		addStateColor(textView);
        		
            	if (mShadowColor != -1 && mX != -1 && mY != -1 && mBlur != -1) {
            		textView.setShadowLayer(mBlur, mX, mY, mShadowColor);
            	}
        	}
        }
		
		/**
		 * Merges this applier's color into the view's existing text colors: its own state takes
		 * mTextColor, and the other two keep what the current list resolves for them. Example: a
		 * pressed applier with red, on a list that resolves to white everywhere, gives selected
		 * white, pressed red and default white.
		 */
		private void addStateColor(TextView textView) {
			int[][] states;
			int[] colors;
			int defaultColor = 0, clickedColor = 0, selectedColor = 0;
			
			ColorStateList currentStateList = textView.getTextColors();
			if (mState == 0) {
				defaultColor = mTextColor;
			}
			else {
				defaultColor = currentStateList.getColorForState(DEFAULT_STATE, 0);
			}
			
			if (mState == android.R.attr.state_pressed) {
				clickedColor = mTextColor;
			}
			else {
				clickedColor = currentStateList.getColorForState(CLICKED_STATE, 0);
			}
			
			if (mState == android.R.attr.state_selected) {
				selectedColor = mTextColor;
			}
			else {
				selectedColor = currentStateList.getColorForState(SELECTED_STATE, 0);
			}

			// A resolved color of 0 counts as absent and gets no entry, so the arrays are sized by
			// counting first.
			int statesCounter = 0;
			if (defaultColor != 0) statesCounter++;
			if (clickedColor != 0) statesCounter++;
			if (selectedColor != 0) statesCounter++;
			
			states = new int[statesCounter][];
			colors = new int[statesCounter];
			
			statesCounter = 0;
			// Specific states come first because ColorStateList picks the first entry that
			// matches.
			if (selectedColor != 0) {
				states[statesCounter] = SELECTED_STATE;
				colors[statesCounter] = selectedColor;
				statesCounter++;
			}
			if (clickedColor != 0) {
				states[statesCounter] = CLICKED_STATE;
				colors[statesCounter] = clickedColor;
				statesCounter++;
			}
			if (defaultColor != 0) {
				states[statesCounter] = DEFAULT_STATE;
				colors[statesCounter] = defaultColor;
			}
			
			ColorStateList newStateList = new ColorStateList(states, colors);
			textView.setTextColor(newStateList);
		}

		@Override
		protected ColorApplier clone() {
			return new TextColorApplier(mTextColor, mBlur, mShadowColor, mX, mY, mState);
		}
    }
    
    public static class IconColorApplier extends ColorApplier {
        private int mColor;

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
            // The view is cast without a check, so tokens that map to this applier belong on
            // ImageViews; MULTIPLY tints the image by mColor.
            ImageView iv = (ImageView) view;
            iv.setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);
        }
    }
}
