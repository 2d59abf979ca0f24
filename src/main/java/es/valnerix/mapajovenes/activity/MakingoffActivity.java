/*
 * Shows an about screen built from string resources. OpenSans fonts are loaded from assets and
 * applied to its text views, and three strings are rendered as HTML. A photo is loaded from a
 * configured URL with rounded corners and memory and disk caching. The photo's progress indicator
 * is hidden when loading fails, is cancelled or completes, and the photo view is shown only on
 * success. showVideo and upButtonPressed take a single View, which is the signature Android's
 * layout onClick attribute requires.
 */
package es.valnerix.mapajovenes.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import es.valnerix.mapajovenes.R;

/**
 * Activity to show the general information about this application.
 */
public class MakingoffActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_makingoff);

        // Each typeface is read from the assets folder every time onCreate runs.
        Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Bold.ttf");

        // title
        TextView tv = (TextView) findViewById(R.id.about_title);
        tv.setTypeface(boldTypeface);

        tv = (TextView) findViewById(R.id.about_map0);
        tv.setTypeface(regularTypeface);

        tv = (TextView) findViewById(R.id.about_map1);
        tv.setTypeface(regularTypeface);
        String linkTxt = this.getString(R.string.about_map1);
        // Html.fromHtml turns the markup in the string resource into styled text.
        tv.setText(Html.fromHtml(linkTxt));

        tv = (TextView) findViewById(R.id.about_map2);
        tv.setTypeface(regularTypeface);
        tv.setText(Html.fromHtml(this.getString(R.string.about_map2)));

        tv = (TextView) findViewById(R.id.about_map3);
        tv.setTypeface(regularTypeface);
        tv.setText(Html.fromHtml(this.getString(R.string.about_map3)));
        // Only about_map3 gets LinkMovementMethod, so it is the only one of these views whose
        // links respond to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView image = (ImageView) findViewById(R.id.iv_photo);
        // The corner radius dimension is truncated to whole pixels. Caching in memory and on disk
        // lets a later visit reuse the downloaded photo.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) getResources().getDimension(R.dimen.image_corner_radius)))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().displayImage(this.getString(R.string.config_cipaj_photo_url), image, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // Exceptions from the view lookup are swallowed, so a callback that arrives after
                // the layout is gone does nothing.
                try {
                    findViewById(R.id.pb_photo).setVisibility(View.GONE);
                } catch (Exception e) {

                }
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                try {
                    findViewById(R.id.pb_photo).setVisibility(View.GONE);
                    // The photo view is revealed only here, after a successful load; failure and
                    // cancellation leave it as the layout defines it.
                    findViewById(R.id.iv_photo).setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                try {
                    findViewById(R.id.pb_photo).setVisibility(View.GONE);
                } catch (Exception e) {

                }
            }
        });
    }

    public void showVideo(View view) {
        // Opens the configured video URL through a chooser titled with intent_chooser_msg.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.config_youtube_video_url)));

        Intent chooser = Intent.createChooser(intent, this.getString(R.string.intent_chooser_msg));
        // If no installed app can handle the view intent, nothing happens and no chooser appears.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(chooser);
        }
    }

    public void upButtonPressed(View view) {
        finish();
    }

}
