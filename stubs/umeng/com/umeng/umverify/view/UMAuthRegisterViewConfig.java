// Stand-in for the Umeng one-tap sign-in SDK's custom view registration (the SDK is not served
// here): a view the app adds to the sign-in page.
package com.umeng.umverify.view;

import android.view.View;

public class UMAuthRegisterViewConfig {
    private final View view;

    private UMAuthRegisterViewConfig(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public static class Builder {
        private View view;

        /** The plain page stacks every registered view at its top, whichever root it names. */
        public Builder setRootViewId(int rootViewId) {
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public UMAuthRegisterViewConfig build() {
            return new UMAuthRegisterViewConfig(view);
        }
    }
}
