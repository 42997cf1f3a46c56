/*
 * Loads the shake animation resource for the caller's context and returns it, ready to start on
 * any view.
 */
package com.sydarix.app.ui.animation;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sydarix.app.R;

public class Shake {
    public static Animation run(Context context){
        // load the animation
        return AnimationUtils.loadAnimation(context,
                R.anim.shake);
    }
}
