/*
 * A LinearLayout built from XML that inflates the item_friend row layout into itself; initUI has
 * an empty body, so the view carries only the inflated children.
 */
package com.pritabex.friends;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.pritabex.R;

public class LDGroupFriendsItem extends LinearLayout {

	public LDGroupFriendsItem(Context context,AttributeSet attrs){
		super(context, attrs);
		// Passing this as the root attaches the inflated children directly to this layout.
		LayoutInflater.from(context).inflate(R.layout.item_friend, this);
		initUI();
	}
	
	private void initUI(){
		
	}
}
