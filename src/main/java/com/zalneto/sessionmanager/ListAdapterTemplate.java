/*
 * Adapts a list of ListHolderTemplate rows, each a string array with an optional icon and an
 * attached object, into list views built in code, with substring filtering. The add* configuration
 * calls fill views_types and the enable flags. makeItem reads them once for each new row view, and
 * getView fills that row's cached ViewHolder for its position. size, getItem, getHolder, get and
 * getView read view_values, while add, sort, replace and findPosition work on values. Configure
 * the layout before the first getView, because recycled views keep the structure they were built
 * with.
 */
package com.zalneto.sessionmanager;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalneto.terminalnative.Utils;
import com.zalneto.terminalnative.Vals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ListAdapterTemplate extends BaseAdapter implements Filterable{
	
	/**
	 * Line kinds stored in views_types: a header is a large, bold, single ellipsized line, and a
	 * highlite line bolds numeric or starred words. LINE and HINT both get the same plain
	 * treatment.
	 */
	private static final int VIEW_HEADER = 0;
	private static final int VIEW_LINE = 1;
	private static final int VIEW_HINT = 2;
	private static final int VIEW_HIGHLITE = 3;
	
    private Context context;
    /**
     * This is the caller's list itself, not a copy, so add, sort, replace and clear also change
     * the caller's list.
     */
    private ArrayList<ListHolderTemplate> values;
    /**
     * Rows currently shown. It is the same list as values until a filter publishes a subset, and
     * clear or an empty pattern points it back at values.
     */
    private ArrayList<ListHolderTemplate> view_values;
    /**
     * One entry per text line of every row, in display order; line t shows row.values[t].
     */
    private ArrayList<Integer> views_types;
    private Drawable right_button_drawable = null;
    private boolean enable_right_button = false;
    private boolean enable_right_label = false;
    private boolean enable_left_icon = false;
    /**
     * Pixel sizes converted once from dp in the constructor; they are larger when Vals.device is
     * 1.
     */
    private int i_topmargin;
    private int margin;
    private int ibutton_size;
    private int left_icon_size;
    
    private Filter searchFilter = new Filter() {
		
		@Override
		protected void publishResults(CharSequence pattern, FilterResults results) {
			// Runs on the UI thread after filtering and swaps the shown list in one assignment.
			view_values = (ArrayList<ListHolderTemplate>) results.values;
			notifyDataSetChanged();
		}
		
		@Override
		protected FilterResults performFiltering(CharSequence pattern) {
			FilterResults results = new FilterResults();
			if (pattern != null && !pattern.toString().isEmpty() && values != null) {
				ArrayList<ListHolderTemplate> ar = new ArrayList<ListHolderTemplate>();
				for (int i = 0; i < values.size(); i++) {
					ListHolderTemplate h = values.get(i);
					for (int j = 0; j < h.values.length; j++) {
						if (h.values[j] != null && h.values[j].contains(pattern)) {
							ar.add(h);
							break;
						}
					}
				}
				results.values = ar;
				results.count = ar.size();
			} else {
				results.values = values;
				results.count = values.size();
			}
			return results;
		}
	};

    public ListAdapterTemplate(Context context, ArrayList<ListHolderTemplate> _values){
        this.context = context;
        values = _values;
        view_values = _values;
        views_types = new ArrayList<Integer>();
        i_topmargin = Utils.dp_to_px(context, Vals.device == 1 ? 18 : 15);
        margin = Utils.dp_to_px(context, Vals.device == 1 ? 8 : 5);
        ibutton_size = Vals.device == 1 ? Utils.dp_to_px(context, 48) : Utils.dp_to_px(context, 32);
        left_icon_size = Vals.device == 1 ? Utils.dp_to_px(context, 64) : Utils.dp_to_px(context, 48);
    }
    
	@Override
	public Filter getFilter() {
		return searchFilter;
	}
    
    public Context getContext(){
        return context;
    }
    
    /**
     * Points view_values back at values first, so an active filter is dropped, and then empties
     * the full list, which is also the caller's list.
     */
    public void clear(){
        view_values = values;
        view_values.clear();
        super.notifyDataSetChanged();
    }
    
    /**
     * Compares the attached object by reference rather than equals and searches values, so the
     * index is in the full list even while a filter is active. Returns -1 when no row holds the
     * object.
     */
    public <T> int findPosition(T obj){
        int pos = 0;
        for (ListHolderTemplate holder : values){
            if (holder.child == obj){
                return pos;
            }
            pos++;
        }
        return -1;
    }
    
    @Override
    public int getCount(){
        return size();
    }
    
    @Override
    public Object getItem(int position) {
        return view_values.get(position);
    }

    @Override
    public long getItemId(int position){
        // Ids are positions, so they change whenever filtering, sorting or swapping moves a row.
        return position;
    }
    
    @SuppressWarnings("unchecked")
	public void sort(Comparator comparator){
    	Collections.sort(values, comparator);
    }
    
    /**
     * Each call appends one line to the row layout, and the order of calls is the order of the
     * lines and of the string indexes they show.
     */
    public void addHeader(){
    	views_types.add(VIEW_HEADER);
    }
    
    public void addLine(){
    	views_types.add(VIEW_LINE);
    }
    
    public void addLineHighlite(){
    	views_types.add(VIEW_HIGHLITE);
    }
    
    public void addHint(){
    	views_types.add(VIEW_HINT);
    }
    
    public void addRightLabel(){
    	enable_right_label = true;
    }
    
    public void addLeftIcon(){
    	enable_left_icon = true;
    }
    
    /**
     * Only one drawable and one listener are kept; a later call replaces both.
     */
    public void addRightButton(Drawable drawable, OnRightButtonClickListener _listener){
        enable_right_button = true;
        right_button_drawable = drawable;
        listener = _listener;
    }
    
    public void add(Drawable drawable, String[] arr, Object obj){
        values.add(new ListHolderTemplate(drawable, arr, obj));
    }
    
    public void add(String[] arr, Object obj){
        values.add(new ListHolderTemplate(null, arr, obj));
    }
    
    /**
     * Swaps the rows at indexes a and b of the full list, without notifying observers.
     */
    public void replace(int a, int b){
        ListHolderTemplate t_b = values.get(b);
        values.set(b, values.get(a));
        values.set(a, t_b);
    }
    
    public int size(){
        return view_values.size();
    }
    
    public ListHolderTemplate getHolder(int pos){
        return view_values.get(pos);
    }
    
    public Object get(int pos){
        return view_values.get(pos).child;
    }
    
    /**
     * Builds one row view: an optional left icon, a vertical column with one TextView per
     * views_types entry, and an optional right column holding the button, the position label or
     * both. Each created view is stored in holder for getView to fill.
     */
    private View makeItem(ViewHolder holder){
    	RelativeLayout view = new RelativeLayout(context);
    	RelativeLayout.LayoutParams rp;
    	
    	if (enable_left_icon){
    		holder.imageView = new ImageView(context);
    		// The id lets the text column below be placed RIGHT_OF the icon.
    		holder.imageView.setId(0x1000);
    		view.addView(holder.imageView);
    		
    		// addView gave the child RelativeLayout params, so this cast holds.
    		rp = (RelativeLayout.LayoutParams)holder.imageView.getLayoutParams();
            rp.width = left_icon_size;
            rp.height = left_icon_size;
            rp.topMargin = i_topmargin;
            rp.bottomMargin = i_topmargin;
            rp.leftMargin = margin;
            rp.rightMargin = margin;
            rp.addRule(RelativeLayout.CENTER_VERTICAL);
    	}
    	
    	LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        view.addView(layout);
        
        rp = (RelativeLayout.LayoutParams)layout.getLayoutParams();
        rp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        rp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        rp.topMargin = margin;
        rp.bottomMargin = margin;
        rp.addRule(RelativeLayout.CENTER_VERTICAL);
        
        if (enable_left_icon){
        	rp.addRule(RelativeLayout.RIGHT_OF, holder.imageView.getId());
        }
        
        // The array length is fixed here, and getView iterates this array, so an existing row
        // keeps this line count even after more add calls.
        holder.lines = new TextView[views_types.size()];
        LinearLayout.LayoutParams lp;
        
        for (int i = 0; i < views_types.size(); i++){
        	TextView line;
        	if (views_types.get(i) == VIEW_HEADER){
        		// Header lines start from the large text appearance attribute and are then forced
        		// to one bold, ellipsized line.
        		line = new TextView(context, null, android.R.attr.textAppearanceLarge);
        	} else {
        		line = new TextView(context);
        	}
        	
    		layout.addView(line);
        	holder.lines[i] = line;
        	
    		lp = (LinearLayout.LayoutParams)line.getLayoutParams();
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            
            line.setTextSize(TypedValue.COMPLEX_UNIT_SP, Vals.device == 1 ? 18 : 15);
            if (views_types.get(i) == VIEW_HEADER){
            	line.setSingleLine(true);
            	line.setEllipsize(TextUtils.TruncateAt.END);
            	line.setTypeface(null, Typeface.BOLD);
            }
        }
        
        if (enable_right_button || enable_right_label){
        	layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            view.addView(layout);
            
            rp = (RelativeLayout.LayoutParams)layout.getLayoutParams();
            rp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            rp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            rp.rightMargin = margin;
            rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rp.addRule(RelativeLayout.CENTER_VERTICAL);
            
            if (enable_right_button){
            	ImageButton b = new ImageButton(context);
            	layout.addView(b);
            	holder.rightButton = b;
            	
            	// A focusable child in a ListView row would take the row's clicks; keeping the
            	// button non-focusable leaves both the row and the button clickable.
            	b.setFocusable(false);
            	b.setBackgroundDrawable(right_button_drawable);
            	
            	// These are the right column's params, so the column is set to ibutton_size in
            	// both dimensions.
            	ViewGroup.LayoutParams lpp = layout.getLayoutParams();
                lpp.width = ibutton_size;
                lpp.height = ibutton_size;
            }
        	
            if (enable_right_label){
            	TextView line = new TextView(context);
            	layout.addView(line);
            	holder.rightView = line;
            	
            	lp = (LinearLayout.LayoutParams)line.getLayoutParams();
                lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                line.setGravity(Gravity.RIGHT);
                
                line.setSingleLine(true);
                line.setEllipsize(TextUtils.TruncateAt.END);
                line.setTextSize(TypedValue.COMPLEX_UNIT_SP, Vals.device == 1 ? 13 : 11);
            }
        }

        return view;
    }
    
    /**
     * Caches the views that makeItem created for one row. Fields for features disabled at creation
     * stay null.
     */
    private static class ViewHolder {
    	public ImageView imageView;
        public TextView[] lines;
        
        public TextView rightView;
        public ImageButton rightButton;
    }
    
    /*
     * Makes bold every word that starts with a digit or '*' and is followed by ' ' or ','
     * */
    private static SpannableStringBuilder getHighliteText(String text){
    	// A word ends at a space or comma, and one starting with a digit or '*' is bolded over its
    	// full length. In "3 apples, *x" only "3" (0 to 1) turns bold: "apples" starts with a
    	// letter, and "*x" has no trailing separator, so the loop ends before testing it.
    	SpannableStringBuilder span = new SpannableStringBuilder(text);
    	String tag = "";
    	
    	int number = text.length();
    	for (int i = 0; i < number; i++){
    		if (text.charAt(i) == ' ' || text.charAt(i) == ','){
    			if (tag.length() > 0 && ((tag.charAt(0) >= '0' && tag.charAt(0) <= '9') || tag.charAt(0) == '*')){
    				span.setSpan(new StyleSpan(Typeface.BOLD), i - tag.length(), i, 0);
    			}
    			tag = "";
    		} else {
    			tag += text.charAt(i);
    		}
    	}
    	
    	return span;
    }
    
    /**
     * A row is built only when no view is recycled; otherwise the ViewHolder stored in the view's
     * tag is reused.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewgroup){
    	ViewHolder holder;
    	
        if (view == null){
        	holder = new ViewHolder();
            view = makeItem(holder);
            view.setTag(holder);
        } else {
        	holder = (ViewHolder)view.getTag();
        }

        // Line t shows row.values[t], and strings beyond the line count are ignored. Lines with no
        // string, or an empty one, are set to GONE so they take no space.
        ListHolderTemplate row = view_values.get(i);
        
        int tag_num = row.values.length;
        int tv_num = holder.lines.length;
        
        for (int t = 0; t < tv_num; t++){
        	TextView tv = holder.lines[t];
	        if (t < tag_num){
	        	String text = row.values[t];
	            if (text.isEmpty()){
	            	tv.setVisibility(View.GONE);
	            } else {
	            	tv.setVisibility(View.VISIBLE);
	            	if (views_types.get(t) == VIEW_HIGHLITE){
	            		tv.setText(getHighliteText(text));
	            	} else {
	            		tv.setText(text);
	            	}
	            }
	        } else {
	        	tv.setVisibility(View.GONE);
	        }
        }
        
        // The click listener is rebound on every call, because a recycled view may now show a
        // different position.
        if (enable_right_button){
        	setRightButtonListener(i, holder.rightButton);
        }
        if (enable_right_label){
        	// Shows the 1-based position over the visible count, e.g. "3/10" for position 2 of ten
        	// shown rows.
        	holder.rightView.setText(Integer.toString(i + 1) + "/" + Integer.toString(size()));
        }
        if (enable_left_icon){
        	holder.imageView.setImageDrawable(row.leftIcon);
        }

        return view;
    }
    
    /**
     * Set by addRightButton and read at click time, so clicks do nothing while it is null.
     */
    private OnRightButtonClickListener listener;
    
    /*
     * Listener for right button clicks 
     * */
    public interface OnRightButtonClickListener{
    	public void onClick(int pos);
    }

    /**
     * position is captured for each binding, so a click reports the view_values index the row
     * showed when it was last bound.
     */
    private void setRightButtonListener(final int position, ImageButton button){
    	button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if (listener != null){
					listener.onClick(position);
				}
			}
		});
    }
}
