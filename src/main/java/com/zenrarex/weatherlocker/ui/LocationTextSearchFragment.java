/*
 * Offers a text search for places. Each edit to the search box cancels any pending search, and
 * after 700 ms without further edits the handler starts a background autocomplete request whose
 * predictions refill the list under the box; clearing the box instead shows the tutorial image and
 * empties the list at once. Tapping a row fetches that place's details in the background and
 * passes its coordinates and short address to the hosting LocationActivity, while a row's go icon
 * fetches the same details and moves the marker on the map page. The prediction list is shared by
 * the fragment, the adapter and the handler callbacks, and it is only changed on the main thread.
 */
package com.zenrarex.weatherlocker.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.model.AddressComponent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGE;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGV;
import static com.zenrarex.weatherlocker.util.LogUtils.makeLogTag;

public class LocationTextSearchFragment extends Fragment
        implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = makeLogTag(LocationTextSearchFragment.class);

    /**
     * Identifies the delayed search message, so each new edit can remove a pending one before
     * queuing its own.
     */
    private static final int MSG_TRIGGER_SEARCH = 1;
    private static final long TRIGGER_SEARCH_DELAY_MS = 700L;

    private static final String AUTOCOMPLETE_API_ENDPOINT = "https://api.app-backend.example/place/autocomplete";
    private static final String DETAILS_API_ENDPOINT = "https://api.app-backend.example/place/details";

    private EditText mSearchView;
    private ImageView mSearchCancelView;
    private ImageView mTutorialView;
    private ListView mSearchResultView;
    private SearchResultAdapter mSearchResultAdapter;
    private AnimationDrawable mTutorialAnimationDrawable;

    /**
     * Handed to the adapter in onViewCreated and then changed in place before each
     * notifyDataSetChanged call, so this same list instance must be kept rather than replaced.
     */
    private List<AutoCompleteResponse.Prediction> mPredictions = new ArrayList<>();

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * fragment, and search messages are handled there.
     */
    private WeakReferenceHandler handler = new WeakReferenceHandler(this);

    public static LocationTextSearchFragment newInstance() {
        LocationTextSearchFragment f = new LocationTextSearchFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.location_text_search_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up through the activity rather than the passed view, so these ids must
        // be in the activity's hierarchy once this layout is attached.
        mSearchView = (EditText) getActivity().findViewById(R.id.et_loc_text_search_box);
        mSearchCancelView = (ImageView) getActivity().findViewById(R.id.iv_btn_locate_cancel);
        mSearchCancelView.setOnClickListener(this);
        mSearchResultView = (ListView) getActivity().findViewById(R.id.lv_loc_text_search_list);
        mSearchResultView.setOnItemClickListener(this);

        mSearchView.addTextChangedListener(this);
        mSearchResultAdapter = new SearchResultAdapter(getActivity(), mPredictions);
        mSearchResultView.setAdapter(mSearchResultAdapter);

        mTutorialView = (ImageView) getActivity().findViewById(R.id.iv_location_tutorial);
        // The cast requires the image's drawable to be an AnimationDrawable; a missing drawable
        // leaves null, which startAnimation and stopAnimation both tolerate.
        mTutorialAnimationDrawable = (AnimationDrawable) mTutorialView.getDrawable();

        if (mTutorialAnimationDrawable == null) {
            LOGE(TAG, "mTutorialAnimationDrawable is null?!");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LOGV(TAG, "setUserVisibleHint(" + isVisibleToUser + ")");
        // The keyboard is hidden only when the page becomes hidden while attached. The box is
        // looked up again because mSearchView is still null if this runs before onViewCreated.
        if (getActivity() != null && !isVisibleToUser) {
            EditText searchBox = (EditText) getActivity().findViewById(R.id.et_loc_text_search_box);
            if (searchBox != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing to do
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // nothing to do
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Removing the pending message means only text left unchanged for 700 ms is searched. For
        // example, typing "Pa" and then "Par" within 700 ms sends a single request, for "Par".
        handler.removeMessages(MSG_TRIGGER_SEARCH);
        // Empty text resets the list at once and sends no request.
        if (s.toString().length() == 0) {
            mTutorialView.setVisibility(View.VISIBLE);
            mPredictions.clear();
            mSearchResultAdapter.notifyDataSetChanged();
        } else {
            // The query travels as the message's obj, fixed at the time of the edit.
            handler.sendMessageDelayed(Message.obtain(handler, MSG_TRIGGER_SEARCH, s.toString()), TRIGGER_SEARCH_DELAY_MS);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_btn_locate_cancel:
                // Setting empty text goes through afterTextChanged, which clears the list and
                // shows the tutorial.
                mSearchView.setText("");
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LOGV(TAG, "onResume()");
    }

    /**
     * The listener for click event.
     *
     * @param parent The list view
     * @param view The selected view
     * @param position the position of selected item
     * @param id never be used
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // onPostExecute runs on the main thread. getActivity() is null if the fragment was
        // detached before the reply arrived, and a missing level anywhere in the response skips
        // the update.
        FetchReferenceTask frTask = new FetchReferenceTask() {
            @Override
            public void onPostExecute(ReferenceResponse refRep) {
                LocationActivity activity = (LocationActivity) getActivity();
                if (activity != null && refRep != null && refRep.result != null &&
                        refRep.result.geometry != null && refRep.result.geometry.location != null) {
                    activity.rememberCustomLocation(
                            refRep.result.geometry.location.lat,
                            refRep.result.geometry.location.lng,
                            com.zenrarex.weatherlocker.model.Location.getShortAddress(refRep.result.address_components)
                    );
                }
            }
        };
        // The position indexes mPredictions directly because the adapter's rows come from this
        // same list. The reference and then the language code are passed in the order
        // FetchReferenceTask reads them.
        frTask.execute(mPredictions.get(position).reference, Locale.getDefault().getLanguage());
    }

    /**
     * Start tutorial's animation.
     */
    public void startAnimation() {
        if (mTutorialAnimationDrawable != null) {
            mTutorialAnimationDrawable.start();
        }
    }

    /**
     * Stop tutorial's animation.
     */
    public void stopAnimation() {
        if (mTutorialAnimationDrawable != null) {
            mTutorialAnimationDrawable.stop();
        }
    }

    /**
     * Weak reference handler to prevent global leak.
     */
    private static class WeakReferenceHandler extends Handler {
        WeakReference<LocationTextSearchFragment> mFragment;

        public WeakReferenceHandler(LocationTextSearchFragment fragment) {
            mFragment = new WeakReference<LocationTextSearchFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the fragment has been collected, get() returns null and the message is ignored.
            final LocationTextSearchFragment fragment = mFragment.get();

            if (msg.what == MSG_TRIGGER_SEARCH && fragment != null) {
                String query = (String) msg.obj;
                // The task captures both query and fragment, so its reply can be checked against
                // the box's current text before it is applied.
                LocationTextSearchTask ltsTask = new LocationTextSearchTask() {
                    @Override
                    public void onPostExecute(AutoCompleteResponse r) {
                        // A reply for text that has since been cleared or changed is dropped.
                        if (!query.equals(fragment.mSearchView.getText().toString())) {
                            return;
                        }
                        // A reply that is still current always hides the tutorial and empties the
                        // list. A null reply, meaning a failure or an empty body, leaves the list
                        // empty.
                        fragment.mTutorialView.setVisibility(View.GONE);
                        fragment.mPredictions.clear();
                        if (r != null) {
                            for (AutoCompleteResponse.Prediction p : r.predictions) {
                                fragment.mPredictions.add(p);
                            }
                        }
                        fragment.mSearchResultAdapter.notifyDataSetChanged();
                    }
                };
                ltsTask.execute(query.toString());
            }
        }
    }

    /**
     * Task that requests places matching the typed text from the autocomplete API.
     */
    private static class LocationTextSearchTask extends AsyncTask<String, Void, AutoCompleteResponse> {
        @Override
        protected AutoCompleteResponse doInBackground(String... query) {
            if (query == null || query.length == 0) {
                return null;
            }
            // Only the first argument is used as the query.
            LOGV(TAG, "doInBackground(" + query[0] + ")");
            AutoCompleteResponse r = null;
            try {
                // Passing true URL-encodes the input parameter, and body() reads the whole
                // response as a string. A network failure throws HttpRequestException, which the
                // catch below handles.
                String response = HttpRequest.get(AUTOCOMPLETE_API_ENDPOINT, true, "input", query[0]).body();
                Gson gson = new Gson();
                r = gson.fromJson(response, AutoCompleteResponse.class);
                // An empty body parses to null, which counts as no results.
                if (r == null) {
                    return null;
                }

                // Sorting each prediction's terms by offset puts them in text order, which
                // toString relies on when it joins them for the list rows.
                for (AutoCompleteResponse.Prediction p : r.predictions) {
                    Arrays.sort(p.terms);
                }
            } catch (HttpRequest.HttpRequestException | JsonParseException e) {
                LOGE(TAG, "Failed to autocomplete", e);
                // A network or parse failure yields null, which the callback treats as no
                // predictions.
                r = null;
            }
            return r;
        }
    }

    /**
     * Task that fetches the details (coordinates and address) of a place reference.
     */
    private static class FetchReferenceTask extends AsyncTask<String, Void, ReferenceResponse> {
        /**
         * This TAG shadows the fragment's TAG, so this task's logs carry its own class tag.
         */
        private final String TAG = makeLogTag(FetchReferenceTask.class);

        @Override
        protected ReferenceResponse doInBackground(String... refAndLocale) {
            // Both a reference and a language are required; with fewer arguments no request is
            // made and null is returned.
            if (refAndLocale == null || refAndLocale.length < 2) {
                return null;
            }
            ReferenceResponse r = null;
            try {
                String reference = refAndLocale[0];
                String locale = refAndLocale[1];
                LOGV(TAG, "doInBackground(" + reference + ", " + locale + ")");
                String response = HttpRequest.get(DETAILS_API_ENDPOINT, true,
                        "reference", reference,
                        "language", locale
                ).body();
                LOGV(TAG, "resposne => " + response);
                Gson gson = new Gson();
                // A failure leaves r null, and callers check r and each nested field before use.
                r = gson.fromJson(response, ReferenceResponse.class);
            } catch (HttpRequest.HttpRequestException | JsonParseException e) {
                LOGE(TAG, "Failed to find reference", e);
            }
            return r;
        }
    }

    /**
     * JSON parsing model
     */
    protected static class AutoCompleteResponse {
        private static class Prediction {
            /**
             * Terms order by ascending offset, so the term at offset 0 sorts first.
             */
            private static class Term implements Comparable<Term> {
                public String value;
                public int offset;

                @Override
                public int compareTo(Term t) {
                    return this.offset - t.offset;
                }
            }
            /**
             * Starting with an empty array lets the loops run safely when the JSON has no terms
             * key.
             */
            public Term[] terms = new Term[0];
            public String description;
            public String reference;

            @Override
            public String toString() {
                // Term values are joined with single spaces, and ArrayAdapter displays this string
                // in each row's text view. For example, terms "A" at offset 0 and "B" at offset 5
                // give "A B". The description field is not used here.
                String name = "";
                boolean first = true;
                for (Term term : terms) {
                    if (!first) {
                        name += " ";
                    }
                    first = false;
                    name += term.value;
                }
                return name;
            }
        }
        /**
         * An empty default lets callers loop without a null check when the JSON has no predictions
         * key.
         */
        public Prediction[] predictions = new Prediction[0];
        public String status;
    }

    /**
     * JSON parsing model
     */
    protected static class ReferenceResponse {
        private static class Result {
            private static class Geometry {
                private static class Location {
                    double lat;
                    double lng;
                }
                public Location location;
            }
            public Geometry geometry;
            /**
             * Named after the JSON key so Gson can fill it without a mapping annotation.
             */
            public AddressComponent address_components[];
        }
        public Result result;
    }

    /**
     * AutoComplete search result view adapter.
     */
    private static class SearchResultAdapter extends ArrayAdapter<AutoCompleteResponse.Prediction> {

        public SearchResultAdapter(Context context, List<AutoCompleteResponse.Prediction> objects) {
            // Rows take their text from the item's toString, placed into the
            // tv_loc_search_result_row view of each inflated row.
            super(context, R.layout.loc_search_result_row, R.id.tv_loc_search_result_row, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            ImageView btnGo = (ImageView) v.findViewById(R.id.iv_loc_search_result_go);

            // The listener is set again on every bind, so a recycled row always fetches the item
            // at its current position.
            btnGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FetchReferenceTask frTask = new FetchReferenceTask() {
                        @Override
                        public void onPostExecute(ReferenceResponse refRep) {
                            if (refRep != null && refRep.result != null && refRep.result.geometry != null
                                    && refRep.result.geometry.location != null) {
                                LatLng location = new LatLng(refRep.result.geometry.location.lat, refRep.result.geometry.location.lng);
                                // getContext() is the activity given to the constructor, so the
                                // host must be a LocationActivity or this cast fails.
                                LocationActivity activity = (LocationActivity) getContext();
                                if (activity != null && activity.viewPager != null) {
                                    // page 1 is the map search page
                                    activity.viewPager.setCurrentItem(1, true);
                                    // Every lookup on the way to the marker map is null-checked,
                                    // so the marker moves only if the map page and its child map
                                    // fragment already exist.
                                    LocationMapSearchFragment fragment = (LocationMapSearchFragment) activity.getViewPagerFragment(1);
                                    if (fragment != null) {
                                        FragmentManager cfm = fragment.getChildFragmentManager();
                                        LocationMapSearchFragment.MarkerMapFragment childFragment = (LocationMapSearchFragment.MarkerMapFragment) cfm.findFragmentByTag(LocationMapSearchFragment.MARKER_MAP_FRAGMENT_TAG);
                                        if (childFragment != null) {
                                            childFragment.setLocation(location);
                                        }
                                    }
                                }
                            }
                        }
                    };
                    // getItem reads from the list shared with the fragment, so the row's position
                    // matches a current prediction.
                    frTask.execute(getItem(position).reference, Locale.getDefault().getLanguage());
                }
            });

            return v;
        }
    }
}
