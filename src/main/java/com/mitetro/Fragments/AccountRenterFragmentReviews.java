/*
 * Shows comments written about the signed-in user, fetched from "/comments/user/" plus the
 * ACCOUNT_ID stored in preferences. onViewCreated reads preferences and the user id, and sets up
 * the list, empty view, progress dialog and pull-to-refresh; all of these must be in place before
 * a request runs. setMyReviewFirst loads only when nothing is shown, while setMyReviewAll and a
 * pull always reload; both go through invokeWS_GetCommentsUser, whose flag decides whether the
 * modal dialog appears. On success, each "_data" element is parsed into a Comments bean and added
 * to a new CommentsListAdapter; an empty result or a JSON error body resets the list through
 * initReview.
 */
package com.mitetro.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Adapters.CommentsListAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.Comments;
import com.mitetro.Beans.generic_response;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountRenterFragmentReviews extends Fragment {
	private AppPreferences appPreferences;
	/**
	 * Set once from ACCOUNT_ID in onViewCreated and appended to the request path.
	 */
	private String user_id = "";
	private String garage_id = "";

	ListView list;
	SwipeRefreshLayout pullToRefresh;
	/**
	 * List given to each new CommentsListAdapter. Only initReview swaps it for a new list.
	 */
	public ArrayList<Comments> CustomListViewValuesArr = new ArrayList<>();
	/**
	 * Null until the first response or initReview. setMyReviewFirst uses null or zero items to
	 * decide whether to fetch.
	 */
	CommentsListAdapter adapter;
	MaterialDialog MaterialProgressbar;



	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_account_renter_fragment_reviews, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		FragmentPagerItem.getPosition(getArguments());

		// Created here rather than in onCreateView, so the token and user id exist only after
		// onViewCreated has run.
		appPreferences = new AppPreferences(this.getActivity());

		list = (ListView) view.findViewById(R.id.list);

		View emptyView = view.findViewById(R.id.list_empty_view);
		list.setEmptyView(emptyView);

		MaterialProgressbar = new MaterialDialog.Builder(getActivity()).content(getString(R.string.loading_text)).cancelable(false).progress(true, 0).build();

		// Read once per view creation; a later change to the stored account is picked up only when
		// the view is rebuilt.
		user_id = appPreferences.getString("ACCOUNT_ID");

		pullToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
		pullToRefresh.setColorSchemeResources(R.color.fleck_boton_alt_bg);

		pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner is cleared at once; passing true below lets the modal dialog show
				// loading instead.
				pullToRefresh.setRefreshing(false);
				setMyReviewAll(true);
			}
		});

		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Only allow pull-to-refresh when the list is scrolled to the very top
				int i = list == null || list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
				// Same top-of-list check as the vehicles tab: first item at index 0 with a top of
				// 0 or more enables the pull.
				pullToRefresh.setEnabled(firstVisibleItem == 0 && i >= 0);
			}
		});

	}

	//	Loads the comments written about the current user
	public void invokeWS_GetCommentsUser(boolean ShowProgressBar) {
		// With false the request runs silently; the handlers still call dismiss on the dialog.
		if (ShowProgressBar) {
			try {
				MaterialProgressbar.show();
			} catch (Exception err) {
			}
		}

		AsyncHttpClient client = new AsyncHttpClient();
		String dateTimestamp = Utils.getTimestamp().toString();

		client.addHeader("X-wsclient", "ANDROID");
		client.addHeader("X-wsclientversion", "1.2.8");
		client.addHeader("X-wstimestamp", dateTimestamp);
		client.addHeader("X-wskeyhash", Utils.MD5(dateTimestamp + "YOUR_WS_KEY_SALT"));
		client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
		client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());

		client.setMaxRetriesAndTimeout(3, 3000);
		client.setTimeout(60000);
		client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
		// Path is the base URL, "/comments/user/", then the id read in onViewCreated.
		client.get(this.getString(R.string.ws_url_base) + "/comments/user/" + user_id,
				null, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							try {
								MaterialProgressbar.dismiss();
							} catch (Exception err) {
							}


							// Skips UI work when the response arrives after the fragment is
							// detached, since getActivity and getResources would have no host.
							if (isAdded()) {
								JSONArray CommentsSummaryData = response.getJSONArray("_data");

								int size = CommentsSummaryData.length();

								// A new adapter each time, emptied with clear() before this
								// response's items are added, so a reload starts from nothing.
								adapter = new CommentsListAdapter(getActivity(),CustomListViewValuesArr,getResources());
								adapter.clear();

								for (int i = 0; i < size; i++) {

									JSONObject VehicleWS = CommentsSummaryData.getJSONObject(i);

									final GsonBuilder builder = new GsonBuilder();
									final Gson gson = builder.create();
									// Each element is turned back into text and parsed by Gson
									// into a Comments bean, then added through the adapter.
									final Comments MyCarData = gson.fromJson(VehicleWS.toString(), Comments.class);

									adapter.addItem(MyCarData);
								}

								// The list gets this adapter only when it holds at least one
								// comment; otherwise initReview shows the empty view.
								if (adapter.getCount() > 0) {
									list.setAdapter(adapter);
									adapter.notifyDataSetChanged();
								} else {
									initReview();
								}
							}
						} catch (JSONException err) {
							try {
								MaterialProgressbar.dismiss();
							} catch (Exception e) {
							}
							Utils.log("onSuccess Error: " + err.getMessage());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
						super.onFailure(statusCode, headers, t, response);

						try {
							MaterialProgressbar.dismiss();
						} catch (Exception err) {
						}
						try {
							// The list is emptied first, so a failed reload leaves no old comments
							// beside the snackbar with the server's message.
							initReview();

							final GsonBuilder builder = new GsonBuilder();
							final Gson gson = builder.create();
							generic_response WSresponse = gson.fromJson(response.toString(), generic_response.class);


							SnackbarManager.show(
									Snackbar.with(getActivity()) // context
											.text(WSresponse.get_message()) // text to display
											.type(SnackbarType.MULTI_LINE)
											.actionLabel(getString(R.string.ok)) // action button label
											.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE) // make it stay until tapped
											.actionListener(new ActionClickListener() {
												@Override
												public void onActionClicked(Snackbar snackbar) {
													snackbar.dismiss();
												}
											}), // action button's ActionClickListener
									getActivity()); // activity where it is displayed
						} catch (Exception err) {
							Utils.log("Error: " + err.toString());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
						// A plain-text or unparsable body: a generic server-error message shows,
						// and the list keeps its current rows.
						super.onFailure(statusCode, headers, responseString, t);
						try {
							MaterialProgressbar.dismiss();

							SnackbarManager.show(
									Snackbar.with(getActivity()) // context
											.text(getActivity().getString(R.string.internal_error_server)) // text to display
											.type(SnackbarType.MULTI_LINE)
											.actionLabel(getString(R.string.ok)) // action button label
											.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE) // make it stay until tapped
											.actionListener(new ActionClickListener() {
												@Override
												public void onActionClicked(Snackbar snackbar) {
													snackbar.dismiss();
												}
											}), // action button's ActionClickListener
									getActivity()); // activity where it is displayed

						} catch (Exception err) {
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray response) {
						// A JSON array body on failure gets the same generic message.
						super.onFailure(statusCode, headers, t, response);

						try {
							MaterialProgressbar.dismiss();

							SnackbarManager.show(
									Snackbar.with(getActivity()) // context
											.text(getActivity().getString(R.string.internal_error_server)) // text to display
											.type(SnackbarType.MULTI_LINE)
											.actionLabel(getString(R.string.ok)) // action button label
											.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE) // make it stay until tapped
											.actionListener(new ActionClickListener() {
												@Override
												public void onActionClicked(Snackbar snackbar) {
													snackbar.dismiss();
												}
											}), // action button's ActionClickListener
									getActivity()); // activity where it is displayed

						} catch (Exception err) {
						}
					}
				});
	}

	/**
	 * Metodos para actualizar data
	 */
	public void setMyReviewFirst(boolean progressbar) {
		try {
			// Example: the first time the tab is shown, adapter is null, so it fetches; with 4
			// comments already listed it does nothing. Exceptions are swallowed.
			if (adapter == null || (adapter != null && adapter.getCount() <= 0)) 	{
				invokeWS_GetCommentsUser(progressbar);
			}
		} catch (Exception err) {}
	}

	public void initReview() {
		Utils.log("initReview");
		try {
			CustomListViewValuesArr = new ArrayList<>();
			// New empty list and adapter, so the ListView shows its empty view.
			adapter = new CommentsListAdapter( getActivity(), CustomListViewValuesArr, getResources() );
			list.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}

	}

	public void setMyReviewAll(boolean progressbar) {
		// Always refetches; the argument only controls the dialog.
		invokeWS_GetCommentsUser(progressbar);
	}

}
