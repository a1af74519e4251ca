/*
 * Loads the del_down view animation from app resources for a given context; each call returns a
 * newly inflated Animation instance.
 */
package com.telmeza.grid;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.telmeza.kudou.R;

public class Animations {

	Animation DelUp;
	Animation DelDown;
	
	public Animation getDownAnimation(Context mContext){
		Animation anim;
		anim=AnimationUtils.loadAnimation(mContext, R.anim.del_down);
		return anim;
	}
	
}
