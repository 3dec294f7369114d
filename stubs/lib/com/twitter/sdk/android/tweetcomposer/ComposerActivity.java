package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter Kit's tweet composer. Posting to Twitter is a host not rebuilt here: the
 * screen takes the tweet and reports it posted through the kit's UPLOAD_SUCCESS broadcast (with
 * EXTRA_TWEET_ID), or TWEET_COMPOSE_CANCEL when there is nothing to post, as the real composer does.
 */
public class ComposerActivity extends Activity {

    static final String EXTRA_TEXT = "EXTRA_TEXT";
    static final String EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI";
    static final String EXTRA_USER_ID = "EXTRA_USER_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String text = intent.getStringExtra(EXTRA_TEXT);
        Uri image = intent.getParcelableExtra(EXTRA_IMAGE_URI);
        Intent result;
        if ((text == null || text.isEmpty()) && image == null) {
            result = new Intent("com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL");
        } else {
            result = new Intent("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS");
            result.putExtra("EXTRA_TWEET_ID", System.currentTimeMillis());
        }
        result.setPackage(getPackageName());
        sendBroadcast(result);
        finish();
    }

    public static class Builder {

        private final Context context;
        private TwitterSession session;
        private Uri imageUri;
        private String text;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder session(TwitterSession session) {
            this.session = session;
            return this;
        }

        public Builder image(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Intent createIntent() {
            if (session == null) {
                throw new IllegalStateException("Must set a TwitterSession");
            }
            Intent intent = new Intent(context, ComposerActivity.class);
            intent.putExtra(EXTRA_USER_ID, session.getUserId());
            intent.putExtra(EXTRA_TEXT, text);
            intent.putExtra(EXTRA_IMAGE_URI, imageUri);
            return intent;
        }
    }
}
