/*
 * Checks that MainActivity's content view starts with a FrameLayout and that its window neither
 * resizes for nor shows the soft keyboard.
 */
package com.belrarix.nativeuart.nativeuart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.belrarix.nativeuart.UnityTestCase;

import org.junit.Test;

public class MainActivityTest extends UnityTestCase {
    @Test
    public void opensWithItsLayoutAndTheKeyboardHidden() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        // Both soft-input flags must be set, and no others.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
                activity.getWindow().getAttributes().softInputMode);
    }
}
