// Stand-in for the Umeng one-tap sign-in SDK's page look (the SDK is not served here). The stand-in
// page is plain: it keeps the page background, the login button's text, colours and background,
// the privacy checkbox (state, size, images, hidden) and the privacy names. The other setters,
// for what the plain page does not draw (status and nav bars, number, logo, slogan, offsets,
// animations, typefaces, dialog size), take their value and drop it.
package com.umeng.umverify.view;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class UMAuthUIConfig {
    public Drawable pageBackground;
    public String logBtnText = "";
    public ColorStateList logBtnTextColors;
    public Drawable logBtnBackground;
    public boolean privacyState;
    public boolean checkboxHidden;
    public int checkBoxWidth = 18;
    public int checkBoxHeight = 18;
    public Drawable uncheckedImg;
    public Drawable checkedImg;
    public String privacyOne;
    public String privacyTwo;

    public static class Builder {
        private final UMAuthUIConfig config = new UMAuthUIConfig();

        public Builder setPageBackgroundDrawable(Drawable drawable) {
            config.pageBackground = drawable;
            return this;
        }

        public Builder setLogBtnText(String text) {
            config.logBtnText = text;
            return this;
        }

        public Builder setLogBtnTextColorStateList(ColorStateList colors) {
            config.logBtnTextColors = colors;
            return this;
        }

        public Builder setLogBtnBgStateListDrawable(Drawable drawable) {
            config.logBtnBackground = drawable;
            return this;
        }

        public Builder setPrivacyState(boolean checked) {
            config.privacyState = checked;
            return this;
        }

        public Builder setCheckboxHidden(boolean hidden) {
            config.checkboxHidden = hidden;
            return this;
        }

        public Builder setCheckBoxWidth(int widthDp) {
            config.checkBoxWidth = widthDp;
            return this;
        }

        public Builder setCheckBoxHeight(int heightDp) {
            config.checkBoxHeight = heightDp;
            return this;
        }

        public Builder setUncheckedImgDrawable(Drawable drawable) {
            config.uncheckedImg = drawable;
            return this;
        }

        public Builder setCheckedImgDrawable(Drawable drawable) {
            config.checkedImg = drawable;
            return this;
        }

        /**
         * The url argument is dropped, so the page shows the name as plain text. The SDK's page
         * instead shows each privacy name as a link that opens its URL.
         */
        public Builder setAppPrivacyOne(String name, String url) {
            config.privacyOne = name;
            return this;
        }

        public Builder setAppPrivacyTwo(String name, String url) {
            config.privacyTwo = name;
            return this;
        }

        public Builder setStatusBarColor(int color) { return this; }
        public Builder setStatusBarHidden(boolean hidden) { return this; }
        public Builder setStatusBarUIFlag(int flags) { return this; }
        public Builder setLightColor(boolean light) { return this; }
        public Builder setNavColor(int color) { return this; }
        public Builder setNavHidden(boolean hidden) { return this; }
        public Builder setNavText(String text) { return this; }
        public Builder setNavTextColor(int color) { return this; }
        public Builder setNavTextSize(int sizeSp) { return this; }
        public Builder setNavReturnHidden(boolean hidden) { return this; }
        public Builder setAuthPageActIn(String enter, String exit) { return this; }
        public Builder setAuthPageActOut(String enter, String exit) { return this; }
        public Builder setWebViewStatusBarColor(int color) { return this; }
        public Builder setNumberColor(int color) { return this; }
        public Builder setNumberSize(int sizeSp) { return this; }
        public Builder setNumberTypeface(Typeface typeface) { return this; }
        public Builder setLogBtnTextColor(int color) { return this; }
        public Builder setLogBtnTextSize(int sizeSp) { return this; }
        public Builder setLogBtnHeight(int heightDp) { return this; }
        public Builder setLogBtnMarginLeftAndRight(int marginDp) { return this; }
        public Builder setSwitchAccText(String text) { return this; }
        public Builder setSwitchAccTextColor(int color) { return this; }
        public Builder setSwitchAccTextSize(int sizeSp) { return this; }
        public Builder setLogBtnToastHidden(boolean hidden) { return this; }
        public Builder setAppPrivacyColor(int textColor, int linkColor) { return this; }
        public Builder setPrivacyTextSize(int sizeSp) { return this; }
        public Builder setPrivacyTextSizeDp(int sizeDp) { return this; }
        public Builder setProtocolTypeface(Typeface typeface) { return this; }
        public Builder setProtocolNameTypeface(Typeface typeface) { return this; }
        public Builder setPrivacyMargin(int marginDp) { return this; }
        public Builder setProtocolGravity(int gravity) { return this; }
        public Builder setVendorPrivacyPrefix(String prefix) { return this; }
        public Builder setVendorPrivacySuffix(String suffix) { return this; }
        public Builder setLogoWidth(int widthDp) { return this; }
        public Builder setLogoHeight(int heightDp) { return this; }
        public Builder setLogoHidden(boolean hidden) { return this; }
        public Builder setLogoImgPath(String path) { return this; }
        public Builder setLogoOffsetY(int offsetDp) { return this; }
        public Builder setSloganText(String text) { return this; }
        public Builder setSloganTextColor(int color) { return this; }
        public Builder setSloganTextSize(int sizeSp) { return this; }
        public Builder setSloganHidden(boolean hidden) { return this; }
        public Builder setSloganOffsetY(int offsetDp) { return this; }
        public Builder setNumFieldOffsetY(int offsetDp) { return this; }
        public Builder setLogBtnOffsetY(int offsetDp) { return this; }
        public Builder setSwitchOffsetY(int offsetDp) { return this; }
        public Builder setPrivacyOffsetY_B(int offsetDp) { return this; }
        public Builder setDialogWidth(int widthDp) { return this; }
        public Builder setDialogHeight(int heightDp) { return this; }
        public Builder setDialogBottom(boolean bottom) { return this; }
        public Builder setDialogAlpha(float alpha) { return this; }
        public Builder setTapAuthPageMaskClosePage(boolean close) { return this; }

        public UMAuthUIConfig create() {
            return config;
        }
    }
}
