/*
 * Shows a static screen of links. onCreate loads three Open Sans weights from the app assets,
 * giving the title the bold face, the body text the regular one and each of the five links the
 * semibold one. Each link's text is an HTML string resource turned into styled text, and its
 * movement method makes the anchors inside respond to taps. upButtonPressed just closes the
 * screen.
 */
package es.valnerix.mapajovenes.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import es.valnerix.mapajovenes.R;

public class LinksActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_links);

        // Each typeface is read from its asset file on every onCreate; the paths must match files
        // under the assets folder.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface typefaceBold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Bold.ttf");
        Typeface typefaceSemiBold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-SemiBold.ttf");

        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setTypeface(typefaceBold);

        TextView textView = (TextView) findViewById(R.id.tv_text);
        textView.setTypeface(typeface);

        TextView whatsOnLink = (TextView)findViewById(R.id.link_whats_on);
        whatsOnLink.setTypeface(typefaceSemiBold);
        String linkTxt = getString(R.string.link_whats_on);
        whatsOnLink.setText(Html.fromHtml(linkTxt));
        // Without LinkMovementMethod the anchors from Html.fromHtml would show as links but ignore
        // taps; the same pair of steps repeats for each link below.
        whatsOnLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView transportsLink = (TextView)findViewById(R.id.link_transports);
        transportsLink.setTypeface(typefaceSemiBold);
        transportsLink.setText(Html.fromHtml(getString(R.string.link_transports)));
        transportsLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView historyLink = (TextView)findViewById(R.id.link_history);
        historyLink.setTypeface(typefaceSemiBold);
        historyLink.setText(Html.fromHtml(getString(R.string.link_history)));
        historyLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView problemsLink = (TextView)findViewById(R.id.link_problems);
        problemsLink.setTypeface(typefaceSemiBold);
        problemsLink.setText(Html.fromHtml(getString(R.string.link_problems)));
        problemsLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView festivitiesLink = (TextView)findViewById(R.id.link_festivities);
        festivitiesLink.setTypeface(typefaceSemiBold);
        festivitiesLink.setText(Html.fromHtml(getString(R.string.link_festivities)));
        festivitiesLink.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Takes a View so it has the shape of a click handler; the view itself is unused.
     */
    public void upButtonPressed(View view) {
        finish();
    }
}
