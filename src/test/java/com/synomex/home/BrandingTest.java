package com.synomex.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.alphabiov3.R;
import com.synomex.App;
import com.synomex.MainActivity;
import com.synomex.testing.AppTest;
import com.synomex.testing.SignIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** The team's branding from the stand-in: its logo, kept on the files host, on the home's drawer header. */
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
}
