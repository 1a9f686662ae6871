/*
 * Checks AdPlugin's quit flow on a started AppActivity. The first back press shows the quit dialog
 * and leaves the activity running. A second press through AdPlugin.onBackPressed closes the
 * dialog. Once the dialog is reopened, its positive button finishes the activity. After back_key
 * is set to 0, the plugin no longer takes the press.
 */
package com.vellano.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import analytics.TestSupport;
import com.vellano.fruitlink.AppActivity;

/** B7: with back_key set, back opens and closes the quit dialog; quit finishes the game. */
@RunWith(RobolectricTestRunner.class)
public class QuitTest {

    @Test
    public void backTogglesTheQuitDialogAndQuitFinishes() {
        ActivityController<AppActivity> game = TestSupport.startApp();
        // The first press goes to the activity itself and is expected to show a dialog, not to
        // finish the activity.
        game.get().onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(game.get().isFinishing());
        // Returns true and hides the dialog that the first press opened.
        assertTrue(AdPlugin.inst.onBackPressed());
        assertFalse(dialog.isShowing());

        AdPlugin.inst.switchQuitViewInUIThread();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The finishing check comes after an idle of the main looper, so any work the click posted
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.get().isFinishing());

        // After reconfiguring with back_key 0, the plugin returns false and leaves the press
        // unhandled.
        AdPlugin.inst.setDefaultConfig(game.get(), "googleplay", "{\"back_key\":0}", null, "portrait");
        assertFalse(AdPlugin.inst.onBackPressed());
    }
}
