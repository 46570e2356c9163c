/*
 * Shows one PawShieldView as the entire content and forwards the activity's events to it. Start
 * and stop mark a session, resume and pause go to the view, and destroy stops its audio. Any
 * intent that carries data, whether at launch or later, is handed to the view as an OAuth
 * redirect. The back key reaches the view first and falls through only when the view declines it.
 */
package com.zentavel.pawshield;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The start: shows PawShieldView and hands it the activity's lifecycle, back key and redirects. */
public class MainActivity extends Activity {
    private PawShieldView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new PawShieldView(this);
        setContentView(view);
        if (getIntent().getData() != null) view.handleOAuthRedirect(getIntent().getData());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes onStart read the ags_from_notif extra from the newest
        // intent.
        setIntent(intent);
        if (intent.getData() != null) view.handleOAuthRedirect(intent.getData());
    }

    @Override
    protected void onStart() {
        super.onStart();
        view.onAppSessionStarted(getIntent().getBooleanExtra("ags_from_notif", false));
    }

    @Override
    protected void onStop() {
        // The view is told before super.onStop runs, while the activity is still fully
        // stopped-in-progress rather than stopped.
        view.onAppSessionEnded();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.resume();
    }

    @Override
    protected void onPause() {
        view.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        view.stopAudio();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour, which closes the activity, runs only when the view returns
        // false.
        if (!view.handleBackPressed()) super.onBackPressed();
    }
}
