/*
 * Starts the login screen, signs in with a known phone and password, opens the dashboard from the
 * intent that login starts, and prints the visible text of each screen. Printing walks the view
 * tree from the window's decor view depth first. EditTexts are shown as their hint and text in
 * brackets, and other TextViews only when they have text.
 */
package com.raltenex.light;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raltenex.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in its host, Robolectric, against the stand-in server, and prints what the
 * screens show: the login screen, then the dashboard after logging in as a seed user.
 */
public class StartExample extends AppTest {

    @Test
    public void start() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        print("Login screen", login);
        type(login, R.id.etMobileNumber, "9000000001");
        type(login, R.id.etLoginPassword, "secret1");
        login.findViewById(R.id.btnLogin).performClick();
        // The dashboard is not started automatically here, so it is built from the intent that
        // login started.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, awaitStarted(login)).setup().get();
        print("Dashboard: " + dashboard.getTitle(), dashboard);
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title);
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning early skips the whole subtree of a hidden view as well.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText is checked first because it is also a TextView, and the hint tells otherwise
        // unlabelled fields apart.
        if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
