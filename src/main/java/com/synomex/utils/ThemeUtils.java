/*
 * Maps the signed-in user's numeric theme id to style, color and drawable resources, and paints
 * app bars, tabs, toolbars, floating buttons, buttons and shapes with them. The color lookups take
 * the id from an AuthenticatedUser, treat a null user as theme 6 and fall back to a base resource
 * for ids they don't list. Several painters then let a hex string in IntegrationLoader.pendingKey
 * override the theme color. They parse it with Color.parseColor and print, rather than propagate,
 * a parse failure. Toolbar icon tinting is handed off to ToolbarStyler.
 */
package com.synomex.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alphabiov3.R;
import com.github.clans.fab.FloatingActionButton;
import com.synomex.App;
import com.synomex.model.AuthenticatedUser;
import com.synomex.service.IntegrationLoader;

/**
 * Helper class for managing themes and applying themes to various views.
 */
public class ThemeUtils {
    // theme ids: 1 base, 2 gray, 3 dark blue, 4 red, 5 purple, 6 cyna, 7 green, 8 blue, 9 pink, 10 yellow, 11 dark
    public static int sanitizeThemeId(int themeId){
        // Ids 1 to 11 are returned unchanged; any other value, e.g. 0 or 12, becomes 6.
        switch(themeId){
            case 5:
            case 2:
            case 7:
            case 8:
            case 4:
            case 6:
            case 9:
            case 10:
            case 11:
            case 3:
            case 1:
                return themeId;
            default:
                return 6;
        }
    }

    /**
     * Returns a MaterialTheme_Base_* style when forDialog is true and the matching AppTheme_*
     * style otherwise. Theme 1 and any unlisted id both get the plain base pair.
     */
    public static int getThemeStyle(int themeId, boolean forDialog){
        switch (themeId){
            case 5:
                return forDialog ? R.style.MaterialTheme_Base_Purple : R.style.AppTheme_Purple;
            case 4:
                return forDialog ? R.style.MaterialTheme_Base_Red : R.style.AppTheme_Red;
            case 8:
                return forDialog ? R.style.MaterialTheme_Base_Blue : R.style.AppTheme_Blue;
            case 6:
                return forDialog ? R.style.MaterialTheme_Base_Cyna : R.style.AppTheme_Cyna;
            case 2:
                return forDialog ? R.style.MaterialTheme_Base_Gray : R.style.AppTheme_Gray;
            case 7:
                return forDialog ? R.style.MaterialTheme_Base_Green : R.style.AppTheme_Green;
            case 9:
                return forDialog ? R.style.MaterialTheme_Base_Pink : R.style.AppTheme_Pink;
            case 10:
                return forDialog ? R.style.MaterialTheme_Base_Yellow : R.style.AppTheme_Yellow;
            case 11:
                return forDialog ? R.style.MaterialTheme_Base_Dark : R.style.AppTheme_Dark;
            case 3:
                return forDialog ? R.style.MaterialTheme_Base_Dark_Blue : R.style.AppTheme_Dark_Blue;
            case 1:
                return forDialog ? R.style.MaterialTheme_Base : R.style.AppTheme;
        }

        return forDialog ? R.style.MaterialTheme_Base : R.style.AppTheme;
    }

    public static int getPrimaryColorRes(AuthenticatedUser authenticatedUser){
        // A null user is treated as theme 6, so it gets the color_cyna_* resource rather than the
        // fallback below.
        int themeId = authenticatedUser != null ? authenticatedUser.getThemeId() : 6;

        switch (themeId){
            case 5:
                return R.color.color_purple_primary;
            case 4:
                return R.color.color_red_primary;
            case 8:
                return R.color.color_blue_primary;
            case 6:
                return R.color.color_cyna_primary;
            case 2:
                return R.color.color_gray_primary;
            case 7:
                return R.color.color_green_primary;
            case 9:
                return R.color.color_pink_primary;
            case 10:
                return R.color.color_yellow_primary;
            case 11:
                return R.color.color_dark_primary;
            case 3:
                return R.color.color_dark_blue_primary;
        }

        // Theme 1 has no case and lands here together with any unknown id.
        return R.color.color_primary;
    }

    public static int getSecondaryColorRes(AuthenticatedUser authenticatedUser){
        int themeId = authenticatedUser != null ? authenticatedUser.getThemeId() : 6;

        switch (themeId){
            case 5:
                return R.color.color_purple_secondary;
            case 4:
                return R.color.color_red_secondary;
            case 8:
                return R.color.color_blue_secondary;
            case 6:
                return R.color.color_cyna_secondary;
            case 2:
                // The gray theme shares the fallback secondary color rather than having one of its
                // own.
                return R.color.color_secondary_primary_300;
            case 7:
                return R.color.color_green_secondary;
            case 9:
                return R.color.color_pink_secondary;
            case 10:
                return R.color.color_yellow_secondary;
            case 11:
                return R.color.color_dark_secondary;
            case 3:
                return R.color.color_dark_blue_secondary;
        }

        return R.color.color_secondary_primary_300;
    }

    /**
     * Same table as getSecondaryColorRes except for theme 3, which here gets the shared fallback
     * color_secondary_primary_300 instead of its dark-blue secondary.
     */
    public static int getSecondaryAccentColorRes(AuthenticatedUser authenticatedUser){
        int themeId = authenticatedUser != null ? authenticatedUser.getThemeId() : 6;

        switch (themeId){
            case 5:
                return R.color.color_purple_secondary;
            case 4:
                return R.color.color_red_secondary;
            case 8:
                return R.color.color_blue_secondary;
            case 6:
                return R.color.color_cyna_secondary;
            case 2:
                return R.color.color_secondary_primary_300;
            case 7:
                return R.color.color_green_secondary;
            case 9:
                return R.color.color_pink_secondary;
            case 10:
                return R.color.color_yellow_secondary;
            case 11:
                return R.color.color_dark_secondary;
            case 3:
                return R.color.color_secondary_primary_300;
        }

        return R.color.color_secondary_primary_300;
    }

    /**
     * Same table as getPrimaryColorRes with _primary_dark_700 colors. Known themes map to their
     * own shade, theme 1 and unknown ids to color_primary_dark_700, and a null user to theme 6.
     */
    public static int getPrimaryDarkColorRes(AuthenticatedUser authenticatedUser){
        int themeId = authenticatedUser != null ? authenticatedUser.getThemeId() : 6;

        switch (themeId){
            case 5:
                return R.color.color_purple_primary_dark_700;
            case 4:
                return R.color.color_red_primary_dark_700;
            case 8:
                return R.color.color_blue_primary_dark_700;
            case 6:
                return R.color.color_cyna_primary_dark_700;
            case 2:
                return R.color.color_gray_primary_dark_700;
            case 7:
                return R.color.color_green_primary_dark_700;
            case 9:
                return R.color.color_pink_primary_dark_700;
            case 10:
                return R.color.color_yellow_primary_dark_700;
            case 11:
                return R.color.color_dark_primary_dark_700;
            case 3:
                return R.color.color_dark_blue_primary_dark_700;
        }

        return R.color.color_primary_dark_700;
    }

    /**
     * Tints the icon with the light palette's primary text color on the gray theme (2) and the
     * dark palette's one otherwise, reading the theme from the AuthenticatedUser singleton.
     */
    public static Drawable getTintedIcon(Activity activity, int drawableId){
        AuthenticatedUser authenticatedUser = AuthenticatedUser.getInstance();

        int colorId = authenticatedUser != null && authenticatedUser.getThemeId() == 2 ?
                R.color.primary_text_default_material_light : R.color.primary_text_default_material_dark;
        // A null activity is allowed; resources then come from the App singleton's application
        // context.
        Resources r =  activity == null ? App.getInstance().getApplicationContext().getResources() : activity.getResources();
        Drawable drawable = r.getDrawable(drawableId);
        // SRC_ATOP keeps the icon's alpha shape and replaces its color with the chosen one.
        drawable.setColorFilter(
                 (activity == null ? App.getInstance().getApplicationContext().getResources() : activity.getResources()).getColor(colorId),
                 PorterDuff.Mode.SRC_ATOP);

        return drawable;
    }

    public static ShapeDrawable getDotDrawable(Context context){
        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        // Fixed 30 by 30 pixel intrinsic size for the oval.
        shapeDrawable.setIntrinsicHeight(30);
        shapeDrawable.setIntrinsicWidth(30);
        // The theme color comes from the AuthenticatedUser singleton, not from a passed-in user.
        shapeDrawable.getPaint().setColor(context.getResources().getColor(getPrimaryColorRes(AuthenticatedUser.getInstance())));

        try{
            // The theme color set above stays in place when this string is empty or is not a color
            // Color.parseColor accepts; the parse error is only printed.
            String hexColor = IntegrationLoader.pendingKey;

            if(!TextUtils.isEmpty(hexColor))
                shapeDrawable.getPaint().setColor(Color.parseColor(hexColor));
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return shapeDrawable;
    }

    public static ShapeDrawable getBubbleDrawable(Context context, AuthenticatedUser authenticatedUser, String color){
        // The eight radii are x/y pairs for the four corners, so every corner gets a radius of 70.
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(new float[] { 70, 70, 70, 70, 70, 70, 70, 70 }, null, null));
        shapeDrawable.setIntrinsicHeight(50);
        shapeDrawable.setIntrinsicWidth(100);
        // Gray is set first, so it is what remains if parsing the given color or loading the theme
        // color throws.
        shapeDrawable.getPaint().setColor(Color.GRAY);

        try{
            if(!TextUtils.isEmpty(color))
                shapeDrawable.getPaint().setColor(Color.parseColor(color));
            else
                shapeDrawable.getPaint().setColor(context.getResources().getColor(getPrimaryColorRes(authenticatedUser)));
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return shapeDrawable;
    }

    public static ShapeDrawable getRoundRectDrawable(Context context, String color){
        // Same shape as getBubbleDrawable with a smaller corner radius of 15. It starts from the
        // theme's primary color instead of gray and is overridden only by a non-empty color.
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(new float[] { 15, 15, 15, 15, 15, 15, 15, 15 }, null, null));
        shapeDrawable.setIntrinsicHeight(50);
        shapeDrawable.setIntrinsicWidth(100);
        shapeDrawable.getPaint().setColor(context.getResources().getColor(getPrimaryColorRes(AuthenticatedUser.getInstance())));

        try{
            if(!TextUtils.isEmpty(color))
                shapeDrawable.getPaint().setColor(Color.parseColor(color));
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return shapeDrawable;
    }

    public static void setActionBarColor(ActionBar actionBar, String color){
        try{
            // A null bar or an empty string leaves the bar untouched; an unparseable string is
            // printed and also leaves it untouched.
            if(actionBar == null || TextUtils.isEmpty(color)) return;

            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public static void applyActionBarTheme(Context context, ActionBar actionBar, AuthenticatedUser authenticatedUser, int overrideColor){
        if(authenticatedUser == null)
            authenticatedUser = AuthenticatedUser.getInstance();

        // The user's own theme wins whenever it differs from overrideColor, so the override only
        // matters when no user exists. User theme 4 with override 7 gives 4; no user with override
        // 7 gives 7.
        int themeId = authenticatedUser != null && authenticatedUser.getThemeId() != overrideColor ? authenticatedUser.getThemeId() : overrideColor;
        // Stays 0 for an id outside 1 to 11, and the bar then keeps its current background.
        int colorRes = 0;

        switch (themeId){
            case 1:
                colorRes = R.color.color_primary;
                break;
            case 5:
                colorRes = R.color.color_purple_primary;
                break;
            case 4:
                colorRes = R.color.color_red_primary;
                break;
            case 8:
                colorRes = R.color.color_blue_primary;
                break;
            case 6:
                colorRes = R.color.color_cyna_primary;
                break;
            case 2:
                colorRes = R.color.color_gray_primary;
                break;
            case 7:
                colorRes = R.color.color_green_primary;
                break;
            case 9:
                colorRes = R.color.color_pink_primary;
                break;
            case 10:
                colorRes = R.color.color_yellow_primary;
                break;
            case 11:
                colorRes = R.color.color_dark_primary;
                break;
            case 3:
                colorRes = R.color.color_dark_blue_primary;
                break;
        }

        if(actionBar != null) {
            if (colorRes != 0)
                actionBar.setBackgroundDrawable(context.getResources().getDrawable(colorRes));

            // Applied after the theme color, so a non-empty pendingKey color replaces it and an
            // empty one changes nothing.
            ThemeUtils.setActionBarColor(actionBar, IntegrationLoader.pendingKey);
        }
    }

    public static void applyTabLayoutTheme(Context context, TabLayout tabLayout, AuthenticatedUser authenticatedUser){
        // Unlike the other appliers, a null user makes this a no-op instead of falling back to
        // theme 6.
        if(tabLayout == null || authenticatedUser == null) return;

        try{
            // A non-empty pendingKey replaces the theme's primary color as the tab strip
            // background.
            tabLayout.setBackgroundColor(!TextUtils.isEmpty(IntegrationLoader.pendingKey) ? Color.parseColor(IntegrationLoader.pendingKey) : context.getResources().getColor(ThemeUtils.getPrimaryColorRes(authenticatedUser)));

            // The first argument is the unselected tab text color and the second the selected one.
            // The gray theme gets the light palette's disabled and default text colors; every
            // other theme gets tab_unselected_color and the dark palette's default text.
            tabLayout.setTabTextColors(authenticatedUser.getThemeId() == 2 ?
                    ContextCompat.getColor(context, R.color.primary_text_disabled_material_light) : ContextCompat.getColor(context, R.color.tab_unselected_color),
                authenticatedUser.getThemeId() == 2 ?
                        ContextCompat.getColor(context, R.color.primary_text_default_material_light) : ContextCompat.getColor(context, R.color.primary_text_default_material_dark));
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void applyToolbarTheme(Context context, Toolbar toolbar, AuthenticatedUser authenticatedUser){
        if(toolbar == null) return;

        try{
            // A null user is passed on to getPrimaryColorRes, which treats it as theme 6. A bad
            // pendingKey throws before setBackgroundColor, so the toolbar keeps its old color.
            toolbar.setBackgroundColor(!TextUtils.isEmpty(IntegrationLoader.pendingKey) ? Color.parseColor(IntegrationLoader.pendingKey) : context.getResources().getColor(ThemeUtils.getPrimaryColorRes(authenticatedUser)));
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void applyFabTheme(Context context, FloatingActionButton floatingActionButton, AuthenticatedUser authenticatedUser){
        if(floatingActionButton == null) return;

        try{
            // Pressed and normal states get the same color; if parsing throws on the first call,
            // neither is changed.
            floatingActionButton.setColorPressed(!TextUtils.isEmpty(IntegrationLoader.pendingKey) ? Color.parseColor(IntegrationLoader.pendingKey) : context.getResources().getColor(ThemeUtils.getPrimaryColorRes(authenticatedUser)));
            floatingActionButton.setColorNormal(!TextUtils.isEmpty(IntegrationLoader.pendingKey) ? Color.parseColor(IntegrationLoader.pendingKey) : context.getResources().getColor(ThemeUtils.getPrimaryColorRes(authenticatedUser)));
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void applyToolbarIconTint(Toolbar toolbar, AuthenticatedUser authenticatedUser, Activity activity){
        if(authenticatedUser == null)
            authenticatedUser = AuthenticatedUser.getInstance();

        // Black icons and titles on the gray theme; white on every other theme or when no user is
        // found.
        ToolbarStyler.tintToolbar(toolbar, authenticatedUser != null && authenticatedUser.getThemeId() == 2 ? Color.BLACK : Color.WHITE, activity);
    }

    public static void applyTextColor(View view){
        if(view == null) return;

        try{
            // Reads headerTextColor from IntegrationLoader.commandsJson and substitutes black when
            // it is empty.
            String textColor = AppUtils.getJsonString(IntegrationLoader.commandsJson,"headerTextColor");

            if(TextUtils.isEmpty(textColor))
                textColor = "#000000";

            if(TextUtils.isEmpty(textColor)) return;

            // Only TextView and Toolbar are recolored; any other view type is left as is.
            if(view instanceof TextView)
                ((TextView)view).setTextColor(Color.parseColor(textColor));
            else if(view instanceof Toolbar)
                ((Toolbar)view).setTitleTextColor(Color.parseColor(textColor));
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void styleButton(Button button, int themeId){
        // White text on rounded_blue_bg is the default kept for theme 1 and any unlisted id.
        int textColor = Color.WHITE;
        int resId = R.drawable.rounded_blue_bg;

        switch (themeId) {
            case 8:
                resId = R.drawable.rounded_blue_theme_bg;
                break;
            case 4:
                resId = R.drawable.rounded_red_bg;
                break;
            case 6:
                resId = R.drawable.rounded_cyna_bg;
                break;
            case 5:
                resId = R.drawable.rounded_purple_bg;
                break;
            case 11:
                resId = R.drawable.rounded_dark_bg;
                break;
            case 3:
                resId = R.drawable.rounded_dark_blue_bg;
                break;
            case 2:
                resId = R.drawable.rounded_gray_bg;
                // Gray is the only theme that switches the button text to black.
                textColor = Color.BLACK;
                break;
            case 7:
                resId = R.drawable.rounded_green_theme_bg;
                break;
            case 9:
                resId = R.drawable.rounded_pink_bg;
                break;
            case 10:
                resId = R.drawable.rounded_yellow_bg;
                break;
        }

        button.setBackgroundResource(resId);
        button.setTextColor(textColor);
    }

    /**
     * Text on the theme's bar: the light palette's dark text on the gray theme (2), the dark
     * palette's light text on every other one.
     */
    public static int getTextColorRes(AuthenticatedUser authenticatedUser){
        // A null user also gets the dark palette's text color.
        return authenticatedUser != null && authenticatedUser.getThemeId() == 2 ?
                R.color.primary_text_default_material_light : R.color.primary_text_default_material_dark;
    }
}
