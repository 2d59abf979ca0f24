/*
 * Displays one point of interest, chosen by the id and name passed in the starting intent and
 * looked up across the Application's categories. Once a match is found, the header gets the name,
 * the description, the category text if any, and the category icon. Then the screen branches.
 * Equipment POIs show phone and email, request equipment details from the server service, and link
 * the header to an equipment detail page. Other POIs list their comments through CommentsAdapter
 * and link the header to the POI's URL. Typefaces loaded in onCreate are shared by the adapter and
 * the equipment response callback.
 */
package es.valnerix.mapajovenes.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sylerio.android.dialog.LoadingDialogHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import es.valnerix.mapajovenes.AppUtils;
import es.valnerix.mapajovenes.Application;
import es.valnerix.mapajovenes.R;
import es.valnerix.mapajovenes.model.Category;
import es.valnerix.mapajovenes.model.Comment;
import es.valnerix.mapajovenes.model.Equipment;
import es.valnerix.mapajovenes.model.POI;
import es.valnerix.mapajovenes.server.Service;
import es.valnerix.mapajovenes.server.operation.GetEquipment;

import java.util.List;

/**
 * A class to show information of one POI.
 */
public class POIActivity extends AppCompatActivity {

    Application mApplication;
    /**
     * mPoi and mCategory are set together by the lookup in onCreate; past that lookup both are
     * non-null.
     */
    POI mPoi;
    Category mCategory;

    ListView mListView;

    /**
     * Loaded once in onCreate before the list adapter or the equipment request is created;
     * CommentsAdapter and the equipment callback read these fields.
     */
    Typeface boldTypeface;
    Typeface semiBoldTypeface;
    Typeface regularTypeface;
    Typeface lightTypeface;

    /**
     * Needs the poi_id and poi_name extras, loaded categories and a POI matching both; if any is
     * missing the activity finishes before filling any view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi);
        mApplication = (Application) getApplication();

        //read the POI ID and name passed in the intent
        String poiId = this.getIntent().getStringExtra("poi_id");
        // Both extras must be present, because a POI is matched on id and name together.
        String poiName = this.getIntent().getStringExtra("poi_name");

        if (poiId == null || poiName == null || mApplication.getCategories() == null) {
            finish();
            return;
        }

        // Categories with a null POI list are skipped. The first POI matching both id and name
        // wins. The inner break exits the POI loop, and the mPoi check below then exits the
        // category loop.
        for (Category category : mApplication.getCategories()) {
            if (category.getPois() == null) {
                continue;
            }
            for (POI poi : category.getPois()) {
                if (poiId.equals(poi.getId()) && poiName.equals(poi.getName())) {
                    mPoi = poi;
                    mCategory = category;
                    break;
                }
            }
            if (mPoi != null) {
                break;
            }
        }
        if (mPoi == null) {
            finish();
            return;
        }

        ImageView image = (ImageView) findViewById(R.id.iv_icon);
        // The icon comes from the POI's category, not the POI itself; the listener ignores every
        // loading event.
        ImageLoader.getInstance().displayImage(mCategory.getIconUrl(), image, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Bold.ttf");
        semiBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-SemiBold.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf");

        TextView tv = (TextView) findViewById(R.id.tv_name);
        tv.setText(mPoi.getName());
        tv.setTypeface(semiBoldTypeface);

        tv = (TextView) findViewById(R.id.tv_description);
        tv.setText(mPoi.getDescription());
        tv.setTypeface(regularTypeface);

        String category = mPoi.getCategory();
        // A null, empty or whitespace-only category leaves tv_category hidden; otherwise
        // AppUtils.getCategoryValue supplies its text.
        if (category != null && !category.trim().isEmpty()) {
            tv = (TextView) findViewById(R.id.tv_category);
            tv.setText(AppUtils.getCategoryValue(this, category));
            tv.setTypeface(semiBoldTypeface);
            tv.setVisibility(View.VISIBLE);
        }

        mListView = (ListView) findViewById(R.id.list_view);

        // The equipment branch returns early, so equipment POIs never get the comments adapter or
        // the divider change below.
        if (mPoi.isEquipment()) {
            //fill contact info
            requestEquipment();
            String phone = mPoi.getFeature().getTelephone();
            if (phone != null && !phone.trim().isEmpty()) {
                tv = (TextView) findViewById(R.id.tv_phone);
                tv.setText(phone);
                tv.setTypeface(regularTypeface);
                tv.setVisibility(View.VISIBLE);
            }

            String email = mPoi.getFeature().getEmail();
            if (email != null && !email.trim().isEmpty()) {
                tv = (TextView) findViewById(R.id.tv_email);
                tv.setText(email);
                tv.setTypeface(regularTypeface);
                tv.setVisibility(View.VISIBLE);
            }

            // The link is the configured prefix followed by the POI id, for example the prefix
            // plus "42" for id 42.
            enableTitleLink(getString(R.string.config_request_equipment_detail_html) + mPoi.getId());
            return;
        }

        List<Comment> comments = mPoi.getComments();
        // With no comments the list stays empty and the header gets no link, even if the POI has a
        // URL.
        if (comments != null && !comments.isEmpty()) {

            CommentsAdapter adapter = new CommentsAdapter(this, comments);
            mListView.setAdapter(adapter);

            tv = (TextView) findViewById(R.id.tv_recommended_by);
            tv.setVisibility(View.VISIBLE);
            tv.setTypeface(boldTypeface);

            if (mPoi.getUrl() != null && !mPoi.getUrl().isEmpty()) {
                enableTitleLink(mPoi.getUrl());
            }
        }

        // Only POIs that are not equipment reach this line.
        mListView.setDivider(null);
    }

    /**
     * Shows the link icon and gives the header the theme's selectableItemBackground for touch
     * feedback. A tap on the header then opens url with an ACTION_VIEW intent.
     */
    private void enableTitleLink(final String url) {
        findViewById(R.id.iv_link).setVisibility(View.VISIBLE);
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray ta = obtainStyledAttributes(attrs);
        // If the theme lacks the attribute, the default 0 is returned. The TypedArray must be
        // recycled after use, so it is released right after reading.
        int backgroundResource = ta.getResourceId(0, 0);
        ta.recycle();
        findViewById(R.id.poi_header).setBackgroundResource(backgroundResource);

        findViewById(R.id.poi_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });
    }

    public void upButtonPressed(View view) {
        finish();
    }

    /**
     * Builds the handler that fills the equipment section from the response, then sends the
     * request with the POI id through the Application's service. A LoadingDialogHandler shows the
     * loading message while the request runs.
     */
    private void requestEquipment() {
        Service.RequestHandler requestHandler = new Service.RequestHandler() {
            @Override
            public void onSuccess(Object object) {
                // The result is cast to GetEquipment.Response. A null object or null equipment
                // leaves the equipment section untouched.
                if (object != null) {
                    final Equipment equipment = ((GetEquipment.Response) object).equipment;
                    if (equipment != null) {

                        ViewGroup layout = (ViewGroup) POIActivity.this.findViewById(R.id.layout_equipment);
                        String imageUrl = null;
                        // The landscape image is preferred and the plain image URL is the
                        // fallback. If both are null, no image load starts and its views keep
                        // their layout state.
                        if (equipment.getLandscapeImageUrl() != null) {
                            imageUrl = equipment.getLandscapeImageUrl();
                        }
                        if (imageUrl == null) {
                            imageUrl = equipment.getImageUrl();
                        }
                        if (imageUrl != null) {
                            ImageView image = (ImageView) POIActivity.this.findViewById(R.id.iv_equipment_image);
                            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                    .displayer(new RoundedBitmapDisplayer((int) POIActivity.this.getResources().getDimension(R.dimen.image_corner_radius)))
                                    .cacheInMemory(true)
                                    .cacheOnDisk(true)
                                    .build();

                            ImageLoader imageLoader = ImageLoader.getInstance();
                            imageLoader.displayImage(imageUrl, image, options, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {
                                    // The progress bar appears when loading starts. It is hidden
                                    // on failure, cancellation or completion, and the image view
                                    // is shown only on completion.
                                    try {
                                        POIActivity.this.findViewById(R.id.pb_equipment_image).setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {
                                    try {
                                        POIActivity.this.findViewById(R.id.pb_equipment_image).setVisibility(View.GONE);
                                    } catch (Exception e) {
                                    }
                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    try {
                                        POIActivity.this.findViewById(R.id.pb_equipment_image).setVisibility(View.GONE);
                                        POIActivity.this.findViewById(R.id.iv_equipment_image).setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {
                                    try {
                                        POIActivity.this.findViewById(R.id.pb_equipment_image).setVisibility(View.GONE);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }

                        List<Equipment.Event> events = equipment.getEventList().getEvents();
                        if (events != null && !events.isEmpty()) {
                            for (Equipment.Event e : events) {
                                // Each event row is inflated without a parent and appended to
                                // layout_equipment in the order of the event list.
                                View child = POIActivity.this.getLayoutInflater().inflate(R.layout.listitem_event, null);
                                TextView tv = (TextView) child.findViewById(R.id.tv_title);
                                tv.setText(e.getTitle());
                                tv.setTypeface(regularTypeface);

                                String dates = "";
                                String startString = "";
                                if (e.getStartDate() != null) {
                                    // Both dates use AppUtils.showDateFormat, so equal dates
                                    // produce identical strings and collapse to one.
                                    startString = AppUtils.showDateFormat.format(e.getStartDate());
                                }
                                String endString = "";
                                if (e.getEndDate() != null) {
                                    endString = AppUtils.showDateFormat.format(e.getEndDate());
                                }
                                // With A and B as the formatted start and end: different dates
                                // give "A - B", equal dates give "A", only a start gives "A", only
                                // an end gives "B", and neither gives an empty string.
                                if (!startString.isEmpty()) {
                                    dates += startString;
                                }
                                if (!endString.isEmpty() && !endString.equals(startString)) {
                                    if (!dates.isEmpty()) {
                                        dates += " - ";
                                    }
                                    dates += endString;
                                }
                                TextView tvDates = (TextView) child.findViewById(R.id.tv_dates);
                                tvDates.setText(dates);
                                tvDates.setTypeface(lightTypeface, Typeface.ITALIC);

                                Long id = e.getId();
                                // Only a positive id makes the row clickable. The detail URL, the
                                // configured prefix plus the id (prefix plus "7" for id 7), is
                                // stored as the row's tag and read back in the click listener. The
                                // accent colour marks the title as a link.
                                if (id != null && id > 0) {
                                    String url = POIActivity.this.getString(R.string.config_request_activity_detail_html) + id;
                                    child.setTag(url);
                                    tv.setTextColor(POIActivity.this.getResources().getColor(R.color.colorAccentDark));
                                    child.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            POIActivity.this.startActivity(new Intent(Intent.ACTION_VIEW).
                                                    setData(Uri.parse((String) view.getTag())));
                                        }
                                    });
                                }
                                layout.addView(child);
                            }

                            // The events heading is shown only when at least one event row was
                            // added.
                            TextView tv = (TextView) POIActivity.this.findViewById(R.id.tv_events);
                            tv.setVisibility(View.VISIBLE);
                            tv.setTypeface(POIActivity.this.boldTypeface);
                        }

                    }
                }
            }

            @Override
            public void onFailure(Object object, int errorType, String message, Throwable throwable) {
                // Any failure shows the same error dialog, whatever the error type or message.
                AppUtils.showAlertDialog(POIActivity.this, Integer.valueOf(R.string.alert_dialog_error_title),
                        Integer.valueOf(R.string.alert_dialog_error_loading_equipment));
            }

            @Override
            public void onCancelled() {
            }
        };

        // The request object is built with its defaults; the POI id is passed separately to
        // getEquipment.
        GetEquipment.Request request = new GetEquipment.Request();
        mApplication.getService()
                .getEquipment(new LoadingDialogHandler(this), requestHandler,
                        R.string.alert_dialog_msg_loading_equipment, request, mPoi.getId());
    }


    /**
     * The resource id passed to the superclass is 0 because getView inflates listitem_comment
     * itself.
     */
    protected class CommentsAdapter extends ArrayAdapter<Comment> {

        public CommentsAdapter(Context context, List<Comment> comments) {
            super(context, 0, comments);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            Comment comment = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // A new row starts with the layout's own visibility for the progress bar and icon.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_comment, parent, false);
            } else {
                try {
                    // A recycled row may still show the previous comment's icon, so the progress
                    // bar is shown and the icon hidden until the new icon loads.
                    convertView.findViewById(R.id.pb_user_icon).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.iv_user_icon).setVisibility(View.GONE);
                } catch (Exception e) {

                }
            }
            // Lookup view for data population
            TextView tv = (TextView) convertView.findViewById(R.id.tv_user);
            tv.setText(comment.getUser());
            tv.setTypeface(semiBoldTypeface);

            tv = (TextView) convertView.findViewById(R.id.tv_text);
            String commentStr = comment.getText();
            if (commentStr != null) {
                // Line breaks become spaces and the ends are trimmed, so "Nice\nplace " becomes
                // "Nice place". A null text is set as is.
                commentStr = commentStr.replace("\n", " ").trim();
            }
            tv.setText(commentStr);
            tv.setTypeface(regularTypeface);

            ImageView image = (ImageView) convertView.findViewById(R.id.iv_user_icon);

            // User icons are drawn as circles and cached in memory and on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new CircleBitmapDisplayer()).cacheInMemory(true).cacheOnDisk(true).build();
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The listener needs a final reference to the row so its callbacks can toggle that
            // row's progress bar and icon.
            final View finalConvertView = convertView;
            imageLoader.displayImage(comment.getIconUrl(), image, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    try {
                        finalConvertView.findViewById(R.id.pb_user_icon).setVisibility(View.GONE);
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    try {
                        // The icon view is made visible only after a successful load; failure and
                        // cancellation just hide the progress bar.
                        finalConvertView.findViewById(R.id.pb_user_icon).setVisibility(View.GONE);
                        finalConvertView.findViewById(R.id.iv_user_icon).setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    try {
                        finalConvertView.findViewById(R.id.pb_user_icon).setVisibility(View.GONE);
                    } catch (Exception e) {

                    }
                }
            });

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
