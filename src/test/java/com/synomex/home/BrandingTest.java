package com.synomex.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.MainActivity;
import com.synomex.SplashHomeScreenActivity;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The team's branding from the stand-in: its logo, kept on the files host, on the home's drawer header; and
 * the theme that importing the team's settings sets (from the device's dark mode) on the header and toolbar.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrandingTest extends AppTest {

    @Test
    public void theTeamsLogoShowsOnTheDrawerHeader() throws Exception {
        SignIn.as(SignIn.ALICE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(App.getInstance(), MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)).setup().get();
        ImageView logo = main.findViewById(R.id.org_image_view);
        waitUntil("the team's logo", () -> logo.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) logo.getDrawable()).getBitmap();
        assertEquals(Color.parseColor("#B0123A"), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    @Config(qualifiers = "night")
    public void onADarkDeviceTheTeamsSettingsGiveTheGrayHeaderAndToolbar() throws Exception {
        SignIn.as(SignIn.ALICE);
        // The launcher loads the team's settings again, now for the signed-in user, before it opens the start page.
        Robolectric.buildActivity(SplashHomeScreenActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        waitUntil("the start page", () -> shadowOf(App.getInstance()).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(App.getInstance(), MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)).setup().get();
        int gray = main.getResources().getColor(R.color.color_gray_primary);
        assertEquals(gray, ((ColorDrawable) main.findViewById(R.id.user_account_view).getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) main.findViewById(R.id.profile_name_text)).getCurrentTextColor());
        assertEquals(gray, ((ColorDrawable) ((Toolbar) main.findViewById(R.id.toolbar)).getBackground()).getColor());
    }
}
