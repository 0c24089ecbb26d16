/*
 * Backs a list view with SlateListData rows kept in an in-memory list that callers fill and edit
 * through addItem, setItem, removeItem, removeItemById and clear. getView reuses a recycled row
 * view when one is passed in, fills its texts and state icon, and shows a rotating spinner only
 * for rows marked spinning. Every row's delete and edit buttons share one listener each and carry
 * the row's Slate id in their tag, so a listener can tell which Slate was tapped. None of the edit
 * methods notify the list view of changes; callers do that themselves.
 */
package com.alnerio.slaterlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SlateListAdapter extends BaseAdapter {
    private Context context;
    private List<SlateListData> items = new ArrayList<SlateListData>();
    SlaterMain slaterMain;
    
    public SlateListAdapter(Context context, SlaterMain slaterMain) {
        this.context = context;

		this.slaterMain = slaterMain;
    }
    
    public void clear() {
        items.clear();
    }
    
    public void removeItem(int which) {
		// Indexes at or past the end, and -1, are ignored instead of throwing.
		if (which < items.size() && which != -1) {
	        items.remove(which);
		}
    }

    public void setItem(int which, SlateListData item) {
		if (which < items.size() && which != -1) {
	        items.set(which,item);
		}
    }

    public void addItem(SlateListData item) {
        items.add(item);
    }

    public void removeItemById(String id) {
    	// Stops at the first item whose id equals the given one; if none matches, which ends equal
    	// to the list size (e.g. 3 for three items) and removeItem ignores it.
    	Iterator iter = items.iterator();
    	int which = 0;
    	while (iter.hasNext()) {
    		SlateListData itemData = (SlateListData) iter.next();
    		if (itemData.getId().equals(id)) {
    			break;
    		}
    		which++;
    	}
    	
    	removeItem(which);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
    	// Positions past the end give null instead of throwing.
    	if (position < items.size() ) {
    		return items.get(position);
    	}
    	return null;
    }
  
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a row's id shifts when an earlier item is removed.
        return position;
    }

    /**
     * Built once per adapter and shared by all rows; the tag set in getView identifies the Slate.
     */
    public View.OnClickListener deleteListener = new SlateDeleteListener(this);
    public View.OnClickListener editListener = new SlateEditListener(this);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);
      
      if (convertView == null) {
          convertView = inflater.inflate(R.layout.slate_list, parent, false);
      }
      
      ImageView s = (ImageView) convertView.findViewById(R.id.spinner);
      
      int vi;
      
      // Rows are recycled, so the animation state has to be set on both branches, or a row that
      // was spinning keeps spinning.
      if (items.get(position).isSpinning() == false ) {
          vi = View.INVISIBLE;
      } else {
      	vi = View.VISIBLE;
      }
      
      s.setVisibility(vi);
      
      if (vi == View.VISIBLE) {
      	// One full turn about the view's centre every 700 ms, at constant speed, repeating
      	// forever.
      	RotateAnimation anim = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
          anim.setInterpolator(new LinearInterpolator());
          anim.setRepeatCount(Animation.INFINITE);
          anim.setDuration(700);

      	s.startAnimation(anim);
      } else {
      	s.setAnimation(null);
      }
      
      TextView t = (TextView) convertView.findViewById(R.id.searchText);
      t.setText(items.get(position).getTitle());
      
      t = (TextView) convertView.findViewById(R.id.optionText);
      t.setText(items.get(position).getDescription());
      
      ImageView b = (ImageView) convertView.findViewById(R.id.slate_state);
      b.setImageDrawable(items.get(position).getStateIcon());
      
      ImageButton db  = (ImageButton) convertView.findViewById(R.id.slate_delete);
      db.setOnClickListener(deleteListener);
      // The delete and edit listeners read the Slate id from this tag.
      db.setTag(items.get(position).getId());
      
      ImageButton eb  = (ImageButton) convertView.findViewById(R.id.slate_edit);
      eb.setOnClickListener(editListener);
      eb.setTag(items.get(position).getId());
      
      return convertView;
    }           
}
