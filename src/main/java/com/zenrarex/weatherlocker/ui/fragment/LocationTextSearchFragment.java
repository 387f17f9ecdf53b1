/*
 * Searches places by typed text and lets the user pick one, either confirming it directly or
 * showing it on the map page. Each edit cancels the pending search message; non-empty text posts a
 * new one delayed 700 ms, so a request goes out only after a pause in typing. The handler runs an
 * autocomplete task whose reply refills mPredictions, the list behind the adapter. Tapping a row
 * fetches the place details and passes coordinates and short address to LocationActivity. The
 * row's go icon instead switches to the map page and moves the marker there.
 */
package com.zenrarex.weatherlocker.ui.fragment;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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
import com.zenrarex.weatherlocker.ui.activity.LocationActivity;
import com.zenrarex.weatherlocker.util.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LocationTextSearchFragment extends Fragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = LogUtils.makeLogTag(LocationTextSearchFragment.class);

	/**
	 * Only message kind the handler processes; each carries the query text in obj.
	 */
	private static final int MSG_TRIGGER_SEARCH = 1;

	/**
	 * Typing "par" and then "pari" within 700 ms removes the first message, so only one request is
	 * sent, for "pari".
	 */
	private static final long TRIGGER_SEARCH_DELAY_MS = 700;

	private EditText mSearchView;

	private ListView mSearchResultView;

	private SearchResultAdapter mSearchResultAdapter;

	/**
	 * Shared with the adapter as its backing list; it is changed in place and followed by
	 * notifyDataSetChanged, so it must not be swapped for a new list.
	 */
	private List<AutoCompleteResponse.Prediction> mPredictions = new ArrayList<AutoCompleteResponse.Prediction>();

	/**
	 * Holds the fragment weakly, so a delayed search message does not keep a destroyed fragment
	 * alive.
	 */
	private WeakReferenceHandler handler = new WeakReferenceHandler(this);

	private AnimationDrawable mTutorialAnimationDrawable;

	private ImageView mTutorialView;

	private ImageView mSearchCancelView;

	public static LocationTextSearchFragment newInstance() {
		return new LocationTextSearchFragment();
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// Removing first leaves at most one pending search, always for the newest text.
		handler.removeMessages(MSG_TRIGGER_SEARCH);

		// Empty text sends no request and empties the list at once.
		if (editable.toString().length() == 0) {
			mTutorialView.setVisibility(View.VISIBLE);
			mPredictions.clear();
			mSearchResultAdapter.notifyDataSetChanged();
		} else {
			handler.sendMessageDelayed(Message.obtain(handler, MSG_TRIGGER_SEARCH, editable.toString()), TRIGGER_SEARCH_DELAY_MS);
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_btn_locate_cancel:
			// Clearing the text goes through afterTextChanged, which empties the results and shows
			// the tutorial image.
			mSearchView.setText("");

			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.location_text_search_fragment, container, false);

		return layout;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The prediction is taken by position at tap time; its reference and the device language
		// go to the details request.
		new FetchReferenceTask() {
			public void onPostExecute(ReferenceResponse response) {

				LocationActivity locationActivity = (LocationActivity) getActivity();
				// Nothing is remembered if the fragment has detached or the details lack
				// coordinates.
				if (locationActivity == null || response == null || response.result == null || response.result.geometry == null || response.result.geometry.location == null) {
					return;
				}

				locationActivity.rememberCustomLocation(response.result.geometry.location.lat, response.result.geometry.location.lng, com.zenrarex.weatherlocker.model.Location.getShortAddress(response.result.address_components));
			}
		}.execute(mPredictions.get(position).reference, Locale.getDefault().getLanguage());
	}

	@Override
	public void onResume() {
		super.onResume();

		LogUtils.LOGV(TAG, "onResume()");
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Views are found through the activity, not the passed view, so their ids must be
		// reachable there when this runs.
		mSearchView = (EditText) getActivity().findViewById(R.id.et_loc_text_search_box);
		mSearchCancelView = (ImageView) getActivity().findViewById(R.id.iv_btn_locate_cancel);

		mSearchCancelView.setOnClickListener(this);

		mSearchResultView = (ListView) getActivity().findViewById(R.id.lv_loc_text_search_list);
		mSearchResultView.setOnItemClickListener(this);

		mSearchView.addTextChangedListener(this);

		mSearchResultAdapter = new SearchResultAdapter(getActivity(), mPredictions);

		mSearchResultView.setAdapter(mSearchResultAdapter);

		mTutorialView = (ImageView) getActivity().findViewById(R.id.iv_location_tutorial);
		// The cast expects an animation drawable; a null drawable is only logged, and
		// startAnimation and stopAnimation then do nothing.
		mTutorialAnimationDrawable = (AnimationDrawable) mTutorialView.getDrawable();

		if (mTutorialAnimationDrawable == null) {
			LogUtils.LOGE(TAG, "mTutorialAnimationDrawable is null?!");
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		LogUtils.LOGV(TAG, "setUserVisibleHint(" + isVisibleToUser + ")");

		// Hides the keyboard when this page becomes hidden; before attach getActivity() is null
		// and nothing happens.
		if (getActivity() != null && isVisibleToUser == false) {
			EditText editText = (EditText) getActivity().findViewById(R.id.et_loc_text_search_box);
			if (editText != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}

	}

	public void startAnimation() {
		if (mTutorialAnimationDrawable != null) {
			mTutorialAnimationDrawable.start();
		}
	}

	public void stopAnimation() {
		if (mTutorialAnimationDrawable != null) {
			mTutorialAnimationDrawable.stop();
		}
	}

	/**
	 * Each row's text comes from the prediction's toString, i.e. its term values joined by spaces,
	 * and each row gets a go button.
	 */
	private static class SearchResultAdapter extends ArrayAdapter<AutoCompleteResponse.Prediction> {
		public SearchResultAdapter(Context context, List<AutoCompleteResponse.Prediction> predictions) {
			super(context, R.layout.loc_search_result_row, R.id.tv_loc_search_result_row, predictions);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			ImageView go = (ImageView) view.findViewById(R.id.iv_loc_search_result_go);

			// A fresh listener is set on every getView call, so a recycled row acts on its current
			// position.
			go.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new FetchReferenceTask() {
						public void onPostExecute(ReferenceResponse response) {
							if (response == null || response.result == null || response.result.geometry == null || response.result.geometry.location == null) {
								return;
							}

							LatLng latLng = new LatLng(response.result.geometry.location.lat, response.result.geometry.location.lng);

							LocationActivity locationActivity = (LocationActivity) getContext();

							if (locationActivity == null || locationActivity.viewPager == null) {
								return;
							}

							// Page 1 must hold a LocationMapSearchFragment, which the cast below
							// relies on.
							locationActivity.viewPager.setCurrentItem(1, true);

							LocationMapSearchFragment mapSearchFragment = (LocationMapSearchFragment) locationActivity.getViewPagerFragment(1);

							if (mapSearchFragment == null) {
								return;
							}

							LocationMapSearchFragment.MarkerMapFragment markerMapFragment = (LocationMapSearchFragment.MarkerMapFragment) mapSearchFragment.getChildFragmentManager().findFragmentByTag(LocationMapSearchFragment.MARKER_MAP_FRAGMENT_TAG);

							if (markerMapFragment != null) {
								// setLocation starts a new address lookup for this point; if the
								// map is not ready yet, the move is dropped.
								markerMapFragment.setLocation(latLng);
							}
						}
					}.execute(getItem(position).reference, Locale.getDefault().getLanguage());
				}
			});

			return view;
		}
	}

	/**
	 * Gson target for the autocomplete reply; predictions defaults to an empty array, so a reply
	 * without that field leaves it empty.
	 */
	protected static class AutoCompleteResponse {

		public String status;

		public Prediction[] predictions = new Prediction[0];

		private static class Prediction {
			public String description;
			public String reference;
			public Term[] terms = new Term[0];

			@Override
			public String toString() {
				boolean isFirst = true;
				String sentence = "";
				for (Term term : terms) {
					if (isFirst == false) {
						sentence += " ";
					}

					isFirst = false;
					sentence += term.value;
				}

				return sentence;
			}

			private static class Term implements Comparable<Term> {
				public int offset;
				public String value;

				@Override
				public int compareTo(Term another) {
					return offset - another.offset;
				}
			}
		}
	}

	/**
	 * Gson target for the place details reply; only the coordinates and address components are
	 * read.
	 */
	protected static class ReferenceResponse {

		public Result result;

		private static class Result {

			public Geometry geometry;

			public AddressComponent[] address_components;

			private static class Geometry {

				public Location location;

				private static class Location {
					double lat;
					double lng;
				}
			}
		}
	}

	private static class WeakReferenceHandler extends Handler {
		WeakReference<LocationTextSearchFragment> mFragment;

		public WeakReferenceHandler(LocationTextSearchFragment fragment) {
			mFragment = new WeakReference<LocationTextSearchFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {

			// The fragment may have been collected; a null reference drops the search.
			final LocationTextSearchFragment fragment = mFragment.get();

			switch (msg.what) {
			case MSG_TRIGGER_SEARCH:
				if (fragment == null) {
					return;
				}

				// The query is kept here so the reply can be matched against the current text when
				// it arrives.
				CharSequence query = (String) msg.obj;

				new LocationTextSearchTask() {
					@Override
					public void onPostExecute(AutoCompleteResponse response) {
						// A reply for text that has since been cleared or changed is dropped.
						if (!query.toString().equals(fragment.mSearchView.getText().toString())) {
							return;
						}
						fragment.mTutorialView.setVisibility(View.GONE);

						// A null response still empties the list, so a failed search leaves no
						// stale rows.
						fragment.mPredictions.clear();
						if (response != null) {
							for (AutoCompleteResponse.Prediction prediction : response.predictions) {
								fragment.mPredictions.add(prediction);
							}
						}

						fragment.mSearchResultAdapter.notifyDataSetChanged();
					}
				}.execute(query.toString());

				break;
			}
		}
	}

	/**
	 * Requests autocomplete predictions for the query and sorts each prediction's terms by offset,
	 * so toString joins them in description order. Request or parse failures give null.
	 */
	private static class LocationTextSearchTask extends AsyncTask<String, Void, AutoCompleteResponse> {

		@Override
		protected AutoCompleteResponse doInBackground(String... params) {
			if (params == null || params.length == 0) {
				return null;
			}

			LogUtils.LOGV(TAG, "doInBackground(" + params[0] + ")");

			AutoCompleteResponse result = null;

			try {
				HttpRequest httpRequest = HttpRequest.get("https://api.example/place/autocomplete", true, "input", params[0]);
				String response = httpRequest.body();

				Gson gson = new Gson();
				result = gson.fromJson(response, AutoCompleteResponse.class);

				// Gson returns null for an empty body; returning here skips the sort.
				if (result == null) {
					return null;
				}

				for (AutoCompleteResponse.Prediction prediction : result.predictions) {
					Arrays.sort(prediction.terms);
				}

			} catch (HttpRequest.HttpRequestException e) {
				LogUtils.LOGE(TAG, "Failed to autocomplete", e);
			} catch (JsonParseException e) {
				LogUtils.LOGE(TAG, "Failed to autocomplete", e);
			}

			return result;
		}

	}

	/**
	 * Fetches place details for a prediction reference in the given language. With fewer than two
	 * parameters, or on any request or parse failure, it returns null, which every caller here
	 * checks.
	 */
	private static class FetchReferenceTask extends AsyncTask<String, Void, ReferenceResponse> {

		private final String TAG = LogUtils.makeLogTag(FetchReferenceTask.class);

		@Override
		protected ReferenceResponse doInBackground(String... params) {
			if (params == null || params.length < 2) {
				return null;
			}

			ReferenceResponse result = null;

			try {
				String reference = params[0];
				String language = params[1];

				LogUtils.LOGV(TAG, "doInBackground(" + reference + ", " + language + ")");

				// The true flag makes HttpRequest URL-encode the reference and language
				// parameters.
				HttpRequest httpRequest = HttpRequest.get("https://api.example/place/details", true, "reference", reference, "language", language);

				String response = httpRequest.body();

				LogUtils.LOGV(TAG, "resposne => " + response);

				Gson gson = new Gson();
				result = gson.fromJson(response, ReferenceResponse.class);

			} catch (HttpRequest.HttpRequestException e) {
				LogUtils.LOGE(TAG, "Failed to find reference", e);
			} catch (JsonParseException e) {
				LogUtils.LOGE(TAG, "Failed to find reference", e);
			}

			return result;
		}

	}

}
