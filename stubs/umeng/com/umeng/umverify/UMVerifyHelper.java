// Stand-in for the Umeng one-tap phone sign-in SDK's UMVerifyHelper (the SDK and the carriers'
// gateways are not here). What it answers comes from the device and its input:
// - checkEnvAvailable and accelerateLoginPage succeed only while a cellular network is up
//   (600024 for the check); otherwise they fail with 600090 "no cellular network".
// - getLoginToken shows a plain page in the activity: the registered custom views, a login button
//   with the configured text, and a privacy CheckBox beside its TextView in a RelativeLayout, then
//   reports 600001 (page shown). Tapping the button reports 700002 with the box's state to the UI
//   click listener; then, only while the box is ticked, 600000 with a token made from the secret
//   and the time (600091 without a secret), and unticked just a toast. Tapping the checkbox
//   reports 700003 to the UI click listener. quitLoginPage removes the page.
package com.umeng.umverify;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.umverify.listener.UMAuthUIControlClickListener;
import com.umeng.umverify.listener.UMPreLoginResultListener;
import com.umeng.umverify.listener.UMTokenResultListener;
import com.umeng.umverify.view.UMAuthRegisterViewConfig;
import com.umeng.umverify.view.UMAuthUIConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Imitates the one-tap phone sign-in helper with local checks. Each getInstance call builds a new
 * helper. Results go to the token listener as JSON text built by result: code, msg, the carrier
 * name from TelephonyManager and, for a token, the token itself. getLoginToken first removes any
 * page it showed before, then adds a plain page over the activity's content view and keeps it with
 * its checkbox. Until a page is shown, queryCheckBoxIsChecked reads false and quitLoginPage has
 * nothing to remove. Taps on the page call the UI click listener directly, so setUIClickListener
 * must come before any tap.
 */
public class UMVerifyHelper {
    private final Context context;
    private final UMTokenResultListener tokenListener;
    private final Map<String, UMAuthRegisterViewConfig> registeredViews = new LinkedHashMap<>();
    private UMAuthUIControlClickListener uiClickListener;
    private UMAuthUIConfig uiConfig = new UMAuthUIConfig.Builder().create();
    private String secret;
    private ViewGroup page;
    private CheckBox privacyBox;

    private UMVerifyHelper(Context context, UMTokenResultListener tokenListener) {
        this.context = context;
        this.tokenListener = tokenListener;
    }

    /** Each call gives a helper of its own that reports to [listener]. */
    public static UMVerifyHelper getInstance(Context context, UMTokenResultListener listener) {
        return new UMVerifyHelper(context, listener);
    }

    public void setAuthSDKInfo(String secret) {
        this.secret = secret;
    }

    public void setUIClickListener(UMAuthUIControlClickListener listener) {
        uiClickListener = listener;
    }

    public void setAuthUIConfig(UMAuthUIConfig config) {
        uiConfig = config;
    }

    public void removeAuthRegisterViewConfig() {
        registeredViews.clear();
    }

    public void addAuthRegistViewConfig(String name, UMAuthRegisterViewConfig config) {
        registeredViews.put(name, config);
    }

    public void checkEnvAvailable(int serviceType) {
        if (hasCellularNetwork()) {
            tokenListener.onTokenSuccess(result("600024", "cellular network available", null));
        } else {
            tokenListener.onTokenFailed(result("600090", "no cellular network", null));
        }
    }

    public void accelerateLoginPage(int timeoutMs, UMPreLoginResultListener listener) {
        if (hasCellularNetwork()) {
            listener.onTokenSuccess(vendorName());
        } else {
            listener.onTokenFailed(result("600090", "no cellular network", null), "no cellular network");
        }
    }

    /** The timeout bounds the carrier's token request, which is local here, so the page just opens. */
    public void getLoginToken(Context activityContext, int timeoutMs) {
        Activity activity = (Activity) activityContext;
        quitLoginPage();
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setClickable(true);
        body.setBackground(uiConfig.pageBackground);
        for (UMAuthRegisterViewConfig registered : registeredViews.values()) {
            View view = registered.getView();
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            body.addView(view);
        }

        Button login = new Button(activity);
        login.setText(uiConfig.logBtnText);
        if (uiConfig.logBtnTextColors != null) {
            login.setTextColor(uiConfig.logBtnTextColors);
        }
        if (uiConfig.logBtnBackground != null) {
            login.setBackground(uiConfig.logBtnBackground);
        }
        login.setOnClickListener(v -> {
            boolean checked = queryCheckBoxIsChecked();
            uiClickListener.onClick("700002", activity, checkedJson(checked));
            if (checked) {
                tokenListener.onTokenSuccess(loginToken());
            } else {
                Toast.makeText(activity, "Please agree to the terms first", Toast.LENGTH_SHORT).show();
            }
        });
        body.addView(login, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout privacy = new RelativeLayout(activity);
        FrameLayout boxHolder = new FrameLayout(activity);
        boxHolder.setId(View.generateViewId());
        CheckBox box = new CheckBox(activity);
        box.setChecked(uiConfig.privacyState);
        if (uiConfig.checkedImg != null && uiConfig.uncheckedImg != null) {
            StateListDrawable images = new StateListDrawable();
            images.addState(new int[] {android.R.attr.state_checked}, uiConfig.checkedImg);
            images.addState(new int[] {}, uiConfig.uncheckedImg);
            box.setButtonDrawable(images);
        }
        box.setOnClickListener(v -> uiClickListener.onClick("700003", activity, checkedJson(box.isChecked())));
        boxHolder.addView(box, new FrameLayout.LayoutParams(dp(uiConfig.checkBoxWidth), dp(uiConfig.checkBoxHeight)));
        boxHolder.setVisibility(uiConfig.checkboxHidden ? View.GONE : View.VISIBLE);
        RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        boxParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        privacy.addView(boxHolder, boxParams);
        TextView terms = new TextView(activity);
        terms.setText(join(uiConfig.privacyOne, uiConfig.privacyTwo));
        RelativeLayout.LayoutParams termsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        termsParams.addRule(RelativeLayout.RIGHT_OF, boxHolder.getId());
        termsParams.addRule(RelativeLayout.ALIGN_TOP, boxHolder.getId());
        privacy.addView(terms, termsParams);
        body.addView(privacy);

        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(body,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        page = body;
        privacyBox = box;
        tokenListener.onTokenSuccess(result("600001", "login page shown", null));
    }

    public boolean queryCheckBoxIsChecked() {
        return privacyBox != null && privacyBox.isChecked();
    }

    public void quitLoginPage() {
        if (page != null && page.getParent() != null) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        page = null;
        privacyBox = null;
    }

    private String loginToken() {
        if (secret == null || secret.isEmpty()) {
            return result("600091", "no auth secret set", null);
        }
        // The real SDK gets this token from the carrier's gateway, for a server to exchange for
        // the phone number. Here UMConfigure.sha256 makes it locally from the secret, a bar and
        // the current time in milliseconds.
        return result("600000", "token acquired", UMConfigure.sha256(secret + "|" + System.currentTimeMillis()));
    }

    private boolean hasCellularNetwork() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return true;
            }
        }
        return false;
    }

    private String vendorName() {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        String name = telephony == null ? null : telephony.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    private String result(String code, String msg, String token) {
        try {
            JSONObject json = new JSONObject().put("code", code).put("msg", msg).put("vendorName", vendorName());
            return (token == null ? json : json.put("token", token)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String checkedJson(boolean checked) {
        return "{\"isChecked\":" + checked + "}";
    }

    private static String join(String first, String second) {
        return (first == null ? "" : first) + (second == null ? "" : " " + second);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
