/*
 * Checks that Animations.getDownAnimation returns a TranslateAnimation and that each call builds a
 * new object.
 */
package com.telmeza.grid;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.telmeza.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AnimationsTest extends AppTestCase {

	@Test
	public void downAnimationLoadsDelDownAnew() {
		Animations animations = new Animations();
		Animation down = animations.getDownAnimation(RuntimeEnvironment.getApplication());

		assertTrue(down instanceof TranslateAnimation);
		// A second call must return a different instance, so callers never share one animation's
		// state.
		assertNotSame(down, animations.getDownAnimation(RuntimeEnvironment.getApplication()));
	}
}
