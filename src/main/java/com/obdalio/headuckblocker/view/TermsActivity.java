/*
 * Shows the terms and legal texts, both HTML string resources, under a toolbar whose navigation
 * icon acts as back. Addresses in the terms text that match TERMS_PATTERN or LICENSE_PATTERN
 * become links only when BlockDisplayUtils.hasBrowserApp reports a browser; otherwise they stay
 * plain text. The legal text is never linked.
 */
package com.obdalio.headuckblocker.view;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.obdalio.headuckblocker.dev.R;

import com.obdalio.headuckblocker.BaseActivity;

import app.block.BlockDisplayUtils;

import java.util.regex.Pattern;

public class TermsActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_activity_info);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView aboutText = (TextView) findViewById(R.id.about_text);
        aboutText.setText(Html.fromHtml(getString(R.string.info_terms_text)));
        if (BlockDisplayUtils.hasBrowserApp(this)) {
            // Linkify adds the scheme argument only to matches that lack it; both patterns already
            // begin with their scheme, so each link uses the text exactly as matched.
            Linkify.addLinks(aboutText, TERMS_PATTERN, "http://");
            Linkify.addLinks(aboutText, LICENSE_PATTERN, "https://");
        }

        TextView aboutLegalText = (TextView) findViewById(R.id.about_legal_text);
        aboutLegalText.setText(Html.fromHtml(getString(R.string.about_legal_text)));

    }

    /**
     * The dots are escaped, so each pattern matches only its exact address, character for
     * character.
     */
    public static final Pattern TERMS_PATTERN = Pattern.compile("http://hkjunkcall\\.com/terms\\.asp");

    public static final Pattern LICENSE_PATTERN = Pattern.compile("https://creativecommons\\.org/licenses/by/4\\.0/");

}
